/*
 * Turns lists of Bukkit item stacks into Base64 text and back, so a set of items can be stored as
 * a string. Each encoder writes the list size as an int, then one object per slot through a Bukkit
 * object stream, and each decoder reads that same layout. Decoders reject counts outside 0 to 1000
 * and fill unreadable or wrong-typed slots with null, so positions stay aligned. The plain pair
 * logs problems and returns an empty string or list, while the Safe pair returns a result object
 * carrying a success flag and an error message.
 */
package me.nso.rewards.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * 物品序列化工具类
 * 用于将ItemStack对象序列化为Base64字符串
 */
public class ItemSerializer {
    
    /**
     * 日志记录器
     */
    private static final Logger LOGGER = Logger.getLogger("NsoRewards");
    
    /**
     * 将物品列表序列化为Base64字符串
     * @param items 物品列表，可以包含null值和AIR类型
     * @return Base64编码的字符串，失败时返回空字符串
     */
    public static String toBase64(List<ItemStack> items) {
        // Null or empty input returns before any stream is opened, giving the same empty string
        // that the failure path returns.
        if (items == null || items.isEmpty()) {
            return "";
        }
        
        // Declared outside the try so the finally block can close it even when construction or
        // writing throws.
        BukkitObjectOutputStream dataOutput = null;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            dataOutput = new BukkitObjectOutputStream(outputStream);
            
            // 写入物品数量
            dataOutput.writeInt(items.size());
            
            // 写入每个物品（null值和AIR类型将被正常序列化）
            for (ItemStack item : items) {
                // Bukkit的BukkitObjectOutputStream可以正常序列化null值
                if (item != null) {
                    // Both branches make the same call, so a null slot is written as a null
                    // reference; a three-slot list with a gap in the middle still produces three
                    // entries after the leading count.
                    dataOutput.writeObject(item);
                } else {
                    dataOutput.writeObject(null);
                }
            }
            
            // The object stream buffers data internally, so without this flush toByteArray could
            // miss the tail of the last item.
            dataOutput.flush();
            
            // 转换为Base64
            byte[] serializedData = outputStream.toByteArray();
            return Base64.getEncoder().encodeToString(serializedData);
            
        } catch (Exception e) {
            // 记录错误日志
            LOGGER.log(Level.SEVERE, "序列化物品列表时发生错误，物品数量: " + items.size(), e);
            // On failure the caller only sees an empty string, so these log lines are the only
            // record of what was lost.
            LOGGER.log(Level.WARNING, "将返回空字符串，物品数据可能丢失！");
            return ""; // 返回空字符串而不是抛出异常
        } finally {
            // 确保资源关闭（即使发生异常）
            if (dataOutput != null) {
                try {
                    // A failure while closing is swallowed here so it cannot replace the value
                    // already returned from the try or catch block.
                    dataOutput.close();
                } catch (Exception e) {
                    // 静默处理关闭异常
                }
            }
        }
    }
    
    /**
     * 从Base64字符串反序列化为物品列表
     * @param data Base64编码的字符串
     * @return 物品列表，失败时返回空列表
     */
    public static List<ItemStack> fromBase64(String data) {
        if (data == null || data.isEmpty()) {
            return new ArrayList<>();
        }
        
        BukkitObjectInputStream dataInput = null;
        try {
            // Malformed Base64 throws IllegalArgumentException, which the first catch below
            // handles.
            byte[] serializedData = Base64.getDecoder().decode(data);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(serializedData);
            dataInput = new BukkitObjectInputStream(inputStream);
            
            // 读取物品数量
            int size = dataInput.readInt();
            
            // 检查数量是否合理
            if (size < 0 || size > 1000) {
                // A count such as -1 or 5000 is treated as corrupt data, and an empty list is
                // returned before any item is read.
                LOGGER.log(Level.WARNING, "检测到异常的物品数量: " + size + "，可能数据已损坏");
                return new ArrayList<>();
            }
            
            List<ItemStack> items = new ArrayList<>(size);
            
            // 读取每个物品（包括null值）
            for (int i = 0; i < size; i++) {
                try {
                    // Each slot has its own try, so one bad entry becomes null and reading moves
                    // on to the next index instead of discarding the whole list.
                    Object obj = dataInput.readObject();
                    
                    if (obj instanceof ItemStack) {
                        // 正常的物品
                        items.add((ItemStack) obj);
                    } else if (obj == null) {
                        // null值
                        items.add(null);
                    } else {
                        // 未知类型，记录警告并添加null
                        LOGGER.log(Level.WARNING, "第 " + i + " 个物品类型异常: " + obj.getClass().getName());
                        // A non-ItemStack object still takes its slot as null so later indexes do
                        // not shift.
                        items.add(null);
                    }
                } catch (Exception e) {
                    // 单个物品读取失败，记录并添加null
                    LOGGER.log(Level.WARNING, "读取第 " + i + " 个物品时发生错误", e);
                    items.add(null);
                }
            }
            
            // Each loop pass adds exactly one element, so the list length equals the stored count.
            return items;
            
        } catch (IllegalArgumentException e) {
            // Base64解码失败
            LOGGER.log(Level.SEVERE, "Base64解码失败，数据格式错误", e);
            // This catch must come before the general one, because Java rejects a subclass catch
            // placed after its superclass; it only changes the logged message.
            return new ArrayList<>();
        } catch (Exception e) {
            // 其他错误
            LOGGER.log(Level.SEVERE, "反序列化物品列表时发生错误", e);
            return new ArrayList<>();
        } finally {
            // 确保资源关闭（即使发生异常）
            if (dataInput != null) {
                try {
                    dataInput.close();
                } catch (Exception e) {
                    // 静默处理关闭异常
                }
            }
        }
    }
    
    /**
     * 安全地序列化物品列表（带异常信息）
     * @param items 物品列表
     * @return 序列化结果，包含状态和数据
     */
    public static SerializationResult toBase64Safe(List<ItemStack> items) {
        if (items == null || items.isEmpty()) {
            // Empty input counts as a success with empty data, whereas a caught exception sets
            // success to false.
            return new SerializationResult(true, "", null);
        }
        
        BukkitObjectOutputStream dataOutput = null;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            dataOutput = new BukkitObjectOutputStream(outputStream);
            
            dataOutput.writeInt(items.size());
            
            for (ItemStack item : items) {
                // Nulls are passed straight through; this is the same call the null branch in
                // toBase64 makes, so the encoding matches.
                dataOutput.writeObject(item);
            }
            
            dataOutput.flush();
            
            String result = Base64.getEncoder().encodeToString(outputStream.toByteArray());
            return new SerializationResult(true, result, null);
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "安全序列化物品列表时发生错误", e);
            // The exception message may itself be null, so a failed result can carry a null error
            // message.
            return new SerializationResult(false, "", e.getMessage());
        } finally {
            // 确保资源关闭（即使发生异常）
            if (dataOutput != null) {
                try {
                    dataOutput.close();
                } catch (Exception e) {
                    // 静默处理关闭异常
                }
            }
        }
    }
    
    /**
     * 安全地反序列化物品列表（带异常信息）
     * @param data Base64字符串
     * @return 反序列化结果，包含状态和物品列表
     */
    public static DeserializationResult fromBase64Safe(String data) {
        if (data == null || data.isEmpty()) {
            // Empty input is a success with an empty list, mirroring toBase64Safe.
            return new DeserializationResult(true, new ArrayList<>(), null);
        }
        
        BukkitObjectInputStream dataInput = null;
        try {
            byte[] serializedData = Base64.getDecoder().decode(data);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(serializedData);
            dataInput = new BukkitObjectInputStream(inputStream);
            
            int size = dataInput.readInt();
            
            // 检查数量是否合理
            if (size < 0 || size > 1000) {
                // Unlike fromBase64, the bad count is reported through the result rather than only
                // logged.
                return new DeserializationResult(false, new ArrayList<>(), "异常的物品数量: " + size);
            }
            
            List<ItemStack> items = new ArrayList<>(size);
            int failedCount = 0;
            
            for (int i = 0; i < size; i++) {
                try {
                    Object obj = dataInput.readObject();
                    
                    if (obj instanceof ItemStack) {
                        items.add((ItemStack) obj);
                    } else {
                        // 空槽位原样保留；类型不对时同样以null占位并计为失败
                        items.add(null);
                        // A real null is a legitimate empty slot and is not counted; only a
                        // non-ItemStack object counts, so reading an item, a null and a String
                        // gives failedCount 1.
                        if (obj != null) failedCount++;
                    }
                } catch (Exception e) {
                    // 单个物品反序列化失败，添加null占位
                    items.add(null);
                    failedCount++;
                    LOGGER.log(Level.WARNING, "读取第 " + i + " 个物品时发生错误", e);
                }
            }
            
            if (failedCount > 0) {
                LOGGER.log(Level.WARNING, "反序列化完成，但有 " + failedCount + " 个物品读取失败");
            }
            
            // Partial failures still report success, so callers must check the error message to
            // learn that some slots came back null, for example "2 个物品读取失败".
            return new DeserializationResult(true, items, failedCount > 0 ? failedCount + " 个物品读取失败" : null);
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "安全反序列化物品列表时发生错误", e);
            // A stream-level failure discards any items read so far and returns an empty list.
            return new DeserializationResult(false, new ArrayList<>(), e.getMessage());
        } finally {
            // 确保资源关闭（即使发生异常）
            if (dataInput != null) {
                try {
                    dataInput.close();
                } catch (Exception e) {
                    // 静默处理关闭异常
                }
            }
        }
    }
    
    /**
     * 序列化结果
     */
    public static class SerializationResult {
        /**
         * Immutable carrier returned by toBase64Safe: data is an empty string whenever success is
         * false, and errorMessage is null on a clean success.
         */
        private final boolean success;
        private final String data;
        private final String errorMessage;
        
        public SerializationResult(boolean success, String data, String errorMessage) {
            this.success = success;
            this.data = data;
            this.errorMessage = errorMessage;
        }
        
        public boolean isSuccess() {
            return success;
        }
        
        public String getData() {
            return data;
        }
        
        public String getErrorMessage() {
            return errorMessage;
        }
    }
    
    /**
     * 反序列化结果
     */
    public static class DeserializationResult {
        private final boolean success;
        /**
         * Holds the list built by fromBase64Safe itself, since the constructor stores the
         * reference; on success it may contain null slots.
         */
        private final List<ItemStack> items;
        private final String errorMessage;
        
        public DeserializationResult(boolean success, List<ItemStack> items, String errorMessage) {
            this.success = success;
            this.items = items;
            this.errorMessage = errorMessage;
        }
        
        public boolean isSuccess() {
            return success;
        }
        
        public List<ItemStack> getItems() {
            return items;
        }
        
        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
