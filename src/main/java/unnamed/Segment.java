/*
 * A plain record of a text piece with its offset, start, end, weight, length, kind and flags;
 * toString shows the text, its length and the start-to-end range.
 */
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

	public Segment(ChatClient chatClient, int type, int offset, int start, int end, int weight, String text, int length, short flags) {
		this.offset = offset;
		this.text = text;
		this.start = start;
		this.end = end;
		this.weight = weight;
		this.length = length;
		this.kind = (byte) type;
		this.flags = flags;
	}

	public final String toString() {
		return text + " (" + length + ") :: " + " <" + start + " - " + end + ">";
	}
}
