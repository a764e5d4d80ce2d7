/*
 * Finds every {@link ...} inline tag in a doc comment and splits each into a target and an
 * optional label. The caller then sets each Link's HTML and passes it to updateDocumentation,
 * which swaps that HTML into a copy of the text; getFinalDocumentation returns the result.
 */
package valromex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkParser
{

    /**
     * The reluctant match stops at the first closing brace, and DOTALL lets one link span line
     * breaks.
     */
    private static Pattern           _pattern = Pattern.compile("\\{@link.*?\\}",
                                                                Pattern.DOTALL);

    private ArrayList<Link>          _links;

    private StringBuilder            _docComment;

    public static class Link
    {
        private int               offset;

        private int               lengh;

        private String            target;

        private String            label;

        private String            linkHtml;

        public void setTarget(String target)
        {
            this.target = target;
        }

        public String getTarget()
        {
            return target;
        }

        public void setLabel(String label)
        {
            this.label = label;
        }

        public String getLabel()
        {
            return label;
        }

        public void setLinkHtml(String linkHtml)
        {
            this.linkHtml = linkHtml;
        }

        public String getLinkHtml()
        {
            return linkHtml;
        }
    }

    public LinkParser(String text)
    {
        _docComment = new StringBuilder(text == null ? "" : text);
        _links = new ArrayList<Link>();
        Matcher matcher = _pattern.matcher(text == null ? "" : text);
        while (matcher.find())
        {
            // Skips the six characters of "{@link" and the closing brace, so "{@link Foo#bar the
            // bar}" gives target "Foo#bar" and label "the bar".
            String linkText = text.substring(matcher.start() + 6, matcher.end() - 1).trim();
            Link link = new Link();
            // Inserting at the front stores later matches first, so replacing in getLinks order
            // edits the text from the end backwards and the earlier offsets stay valid.
            _links.add(0, link);
            link.offset = matcher.start();
            link.lengh = matcher.end() - matcher.start();
            int index = linkText.indexOf(' ');
            if (index == -1)
            {
                link.setTarget(linkText);
            }
            else
            {
                link.setTarget(linkText.substring(0, index).trim());
                link.setLabel(linkText.substring(index).trim());
            }
        }
    }

    public Collection<Link> getLinks()
    {
        return _links;
    }

    public void updateDocumentation(Link link)
    {
        // linkHtml must be set first, since StringBuilder.replace rejects null.
        _docComment.replace(link.offset, link.lengh + link.offset, link.getLinkHtml());
    }

    public String getFinalDocumentation()
    {
        return _docComment.toString();
    }
}
