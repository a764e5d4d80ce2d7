/*
 * Holds what StandardProcessor extracts from a type's doc comment: the tag array, the description
 * HTML and the text of every @author, @deprecated, @see, @since and @version tag. The setters are
 * package-private, so only code in this package fills it; the getters return the stored objects as
 * they are.
 */
package valromex;

import java.util.Collection;

public class TypeComment
{
    /**
     * Element 0 is the description unless the comment opens with a tag, in which case that element
     * keeps its leading "@".
     */
    private String[]            _tags;

    /**
     * Stays null when the comment begins with a tag.
     */
    private String              _html;

    private Collection<String>  _authors;

    private Collection<String>  _deprecated;

    private Collection<String>  _seeAlsos;

    private Collection<String>  _sinces;

    private Collection<String>  _versions;

    void setTags(String[] tags)
    {
        _tags = tags;
    }

    public String[] getTags()
    {
        return _tags;
    }

    void setHtml(String html)
    {
        _html = html;
    }

    public String getHtml()
    {
        return _html;
    }

    void setAuthors(Collection<String> authors)
    {
        _authors = authors;
    }

    public Collection<String> getAuthors()
    {
        return _authors;
    }

    void setDeprecated(Collection<String> deprecated)
    {
        _deprecated = deprecated;
    }

    public Collection<String> getDeprecated()
    {
        return _deprecated;
    }

    void setSeeAlsos(Collection<String> seeAlsos)
    {
        _seeAlsos = seeAlsos;
    }

    public Collection<String> getSeeAlsos()
    {
        return _seeAlsos;
    }

    void setSinces(Collection<String> sinces)
    {
        _sinces = sinces;
    }

    public Collection<String> getSinces()
    {
        return _sinces;
    }

    void setVersions(Collection<String> versions)
    {
        _versions = versions;
    }

    public Collection<String> getVersions()
    {
        return _versions;
    }
}
