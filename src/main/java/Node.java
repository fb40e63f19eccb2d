/**
 * A linked-list entry holding grid coordinates x and y, a span value and a visited flag. next is
 * null at the end of the list.
 */
public class Node {
    public int x = 0;
    public int y = 0;
    public int span;
    public Node next = null;
    public boolean visited = false;

    public Node(int x, int y, int span, Node next) {
        this.x = x;
        this.y = y;
        this.span = span;
        this.next = next;
    }
}
