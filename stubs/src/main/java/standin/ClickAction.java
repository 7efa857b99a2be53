// Stand-in host: what clicking a numbered part does (the command it runs).
package standin;

public record ClickAction(String command) {
}
