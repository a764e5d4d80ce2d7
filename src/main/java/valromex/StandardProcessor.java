/*
 * Parses a raw doc comment into a TypeComment, PropertyComment or MethodComment. Each level calls
 * the one below first, so processTypeComment splits the text into tags and stores the description
 * before the property and method steps read tags from that stored array. A tag's values are found
 * by name prefix after a leading "@" is stripped.
 */
package valromex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class StandardProcessor implements JavadocProcessor
{
    @Override
    public void processMethodComment(String doc, MethodComment comment)
    {
        processPropertyComment(doc, comment);
        // @exception and @throws both feed the same exception list, with the @exception entries
        // first.
        comment.addParameters(getTagPairData("param", comment.getTags()));
        comment.addExceptions(getTagPairData("exception", comment.getTags()));
        comment.addExceptions(getTagPairData("throws", comment.getTags()));
    }

    @Override
    public void processPropertyComment(String doc, PropertyComment comment)
    {
        processTypeComment(doc, comment);
        Iterator<String> i = getTagData("return", comment.getTags()).iterator();
        // Only the first @return and the first @task are kept; any later ones are ignored.
        if (i.hasNext()) comment.setReturnHtml(i.next());
        i = getTagData("task", comment.getTags()).iterator();
        if (i.hasNext()) comment.setTaskHtml(i.next());
    }

    @Override
    public void processTypeComment(String doc, TypeComment comment)
    {
        comment.setTags(getTags(doc));
        // Element 0 is the description only when the comment does not open with a tag; otherwise
        // html stays unset.
        if (!comment.getTags()[0].startsWith("@")) comment.setHtml(comment.getTags()[0]);
        comment.setAuthors(getTagData("author", comment.getTags()));
        comment.setDeprecated(getTagData("deprecated", comment.getTags()));
        comment.setSeeAlsos(getTagData("see", comment.getTags()));
        comment.setSinces(getTagData("since", comment.getTags()));
        comment.setVersions(getTagData("version", comment.getTags()));
    }

    private Collection<String> getTagData(String tag, String[] tags)
    {
        Collection<String> result = new ArrayList<String>();
        // A first element that does not begin with "@" is the description, not a tag.
        for (int n = tags[0].startsWith("@") ? 0 : 1; n < tags.length; ++n)
        {
            String item = tags[n];
            if (item.startsWith("@")) item = item.substring(1);
            // This is a prefix match, so a tag such as "paramX" also counts as "param".
            if (item.startsWith(tag))
            {
                result.add(item.substring(tag.length()).trim());
            }
        }
        return result;
    }

    private Collection<Pair<String, String>> getTagPairData(String tag, String[] tags)
    {
        Collection<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        // A first element that does not begin with "@" is the description, not a tag.
        for (int n = tags[0].startsWith("@") ? 0 : 1; n < tags.length; ++n)
        {
            String item = tags[n];
            if (item.startsWith("@")) item = item.substring(1);
            if (item.startsWith(tag))
            {
                Pair<String, String> pair = new Pair<String, String>();
                pair.first = "";
                pair.second = "";
                String text = item.substring(tag.length()).trim();
                // Splits once, at the first whitespace: "a the count" gives name "a" and text "the
                // count", and a bare "a" leaves the text "".
                String[] parts = text.split("\\s", 2);
                if (parts.length > 0)
                {
                    pair.first = parts[0].trim();
                    if (parts.length > 1)
                    {
                        pair.second = parts[1].trim();
                    }
                }
                result.add(pair);
            }
        }
        return result;
    }

    private String[] getTags(String docComment)
    {
        if (docComment == null) return new String[]{""};
        // Splits where whitespace is followed by "@" and drops both, so "Does X. @param a the a"
        // gives "Does X." and "param a the a". An inline "{@link" stays whole because "{" comes
        // before its "@", and a comment that opens with a tag keeps that tag's "@".
        String[] tags = docComment.split("^|\\s@");
        ArrayList<String> result = new ArrayList<String>();
        for (int n = 0; n < tags.length; ++n)
        {
            tags[n] = tags[n].trim();
            if (tags[n].length() > 0)
            {
                result.add(tags[n]);
            }
        }
        // Null or blank input gives a single "", so callers can read element 0 without checking
        // the length.
        if (result.size() == 0) return new String[]{""};
        return result.toArray(new String[0]);
    }
}
