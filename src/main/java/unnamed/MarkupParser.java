package unnamed;

/**
 *<B> A parser that can tell where in its input it stands.</B>
 */
public interface MarkupParser {

    /**
     *<B> returns a description of the current position in the input.</B>
     */
    String getPositionDescription();
}
