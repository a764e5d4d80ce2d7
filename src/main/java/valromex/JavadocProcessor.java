package valromex;

/**
 * Parses a doc comment into a method, property or type comment.
 */
public interface JavadocProcessor
{
    void processMethodComment(String doc, MethodComment comment);

    void processPropertyComment(String doc, PropertyComment comment);

    void processTypeComment(String doc, TypeComment comment);

    /**
     * A mutable pair, such as a tag's name and its text.
     */
    class Pair<A, B>
    {
        public A first;

        public B second;

        /**
         * Both fields start null and stay so until a caller assigns them directly.
         */
        public Pair()
        {
        }
    }
}
