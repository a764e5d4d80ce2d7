package valromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;

/**
 * Doc comment parsing (job 25): tags into comments, and link rewriting.
 */
public class ValromexTest
{
    @Test
    public void parsesMethodComment()
    {
        MethodComment comment = new MethodComment();
        new StandardProcessor().processMethodComment(
            "Feeds an animal.\n @param animal the animal\n @param food what it eats\n"
            + " @throws ZooFault when full\n @return nothing\n @deprecated use feed2", comment);
        // Only the text before the first tag becomes the HTML description.
        assertEquals("Feeds an animal.", comment.getHtml());
        assertEquals("nothing", comment.getReturnHtml());
        assertEquals("use feed2", comment.getDeprecated().iterator().next());
        assertEquals("what it eats", comment.getParameterDoc("food"));
        // The tag says ZooFault, but the doc is found under the qualified name zoo.ZooFault.
        assertEquals("when full", comment.getExceptionDoc("zoo.ZooFault"));
        // A parameter with no @param tag gives an empty string, not null.
        assertEquals("", comment.getParameterDoc("none"));
        assertEquals("animal", comment.getUnusedParameters().iterator().next().first);
        assertTrue(comment.getUnusedExceptions().isEmpty());

        // the description is not read as a tag
        PropertyComment property = new PropertyComment();
        // Here "returns" is plain description text, so no return doc is set.
        new StandardProcessor().processPropertyComment("returns the number held.\n @see Cage", property);
        assertNull(property.getReturnHtml());
        assertEquals("[Cage]", property.getSeeAlsos().toString());
    }

    @Test
    public void rewritesLinksLastFirst()
    {
        LinkParser parser = new LinkParser("See {@link Cage#feed feeding} and {@link Animal}.");
        Iterator<LinkParser.Link> links = parser.getLinks().iterator();
        // Links come back last first, and updating them in that order leaves the text before each
        // link where it was.
        LinkParser.Link last = links.next();
        LinkParser.Link first = links.next();
        assertEquals("Animal", last.getTarget());
        assertEquals("Cage#feed", first.getTarget());
        assertEquals("feeding", first.getLabel());
        last.setLinkHtml("<a>Animal</a>");
        first.setLinkHtml("<a>feeding</a>");
        parser.updateDocumentation(last);
        parser.updateDocumentation(first);
        assertEquals("See <a>feeding</a> and <a>Animal</a>.", parser.getFinalDocumentation());
    }
}
