/*
 * Adds the HTML of a comment's @return and @task tags to the type data; StandardProcessor sets
 * each from the first such tag.
 */
package valromex;

public class PropertyComment extends TypeComment
{
    private String _returnHtml;

    private String _taskHtml;

    void setReturnHtml(String html)
    {
        _returnHtml = html;
    }

    public String getReturnHtml()
    {
        return _returnHtml;
    }

    void setTaskHtml(String html)
    {
        _taskHtml = html;
    }

    public String getTaskHtml()
    {
        return _taskHtml;
    }
}
