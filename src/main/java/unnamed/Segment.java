package unnamed;

public final class Segment {

	public String text;
	public int offset;
	public int start;
	public int end;
	public int weight;
	public int length;
	public byte kind;
	public short flags;

	/**
	 * Holds the given values as they are; the type is narrowed to a byte.
	 */
	public Segment(ChatClient chatClient, int type, int dw, int dh, int sizeColor, int speed, String text, int s, short f) {
		this.offset = dw;
		this.text = text;
		this.start = dh;
		this.end = sizeColor;
		this.weight = speed;
		this.length = s;
		this.kind = (byte) type;
		this.flags = f;
	}

	public final String toString() {
		return text + " (" + length + ") :: " + " <" + start + " - " + end + ">";
	}
}
