/**
 * One entry of a LayoutConstants menu: its text blocks (one per choice for kind 2), its kind
 * (0 text only, 1 action, 2 choice), the action and parameter it sends, and the choice shown.
 */
public final class Item {
    public TextBlock[] elements;
    public byte kind;
    public short action;
    public short param;
    public int elementIndex;
    public boolean selectable = true;
}
