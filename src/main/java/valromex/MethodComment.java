/*
 * Holds a method comment's @param and @exception/@throws entries as name and text pairs, on top of
 * the return and task data it inherits. Each added pair also goes into an unused list, and a
 * lookup by name removes it from that list. After all lookups, the unused lists hold only the
 * entries that no lookup asked for.
 */
package valromex;

import java.util.ArrayList;
import java.util.Collection;

public class MethodComment extends PropertyComment
{
    /**
     * Starts with every added parameter pair and shrinks as getParameterDoc finds them.
     */
    private Collection<JavadocProcessor.Pair<String, String>> _unusedParameters;

    private Collection<JavadocProcessor.Pair<String, String>> _unusedExceptions;

    private Collection<JavadocProcessor.Pair<String, String>> _parameters;

    private Collection<JavadocProcessor.Pair<String, String>> _exceptions;

    /**
     * Returns the text of the first pair whose name matches exactly, or "" when none does;
     * addParameters must have run first, or the list is still null.
     */
    public String getParameterDoc(String parameter)
    {
        for (JavadocProcessor.Pair<String, String> pair : getParameters())
        {
            if (pair.first.equals(parameter))
            {
                _unusedParameters.remove(pair);
                return pair.second;
            }
        }
        return "";
    }

    public String getExceptionDoc(String exception)
    {
        if (exception != null)
        {
            // Only the simple class name is compared with the tag names: "java.io.IOException"
            // becomes "IOException". A null name returns "".
            int dotIndex = exception.lastIndexOf('.');
            String className = dotIndex == -1 ? exception : exception.substring(dotIndex + 1);
            for (JavadocProcessor.Pair<String, String> pair : getExceptions())
            {
                if (pair.first.equals(className))
                {
                    _unusedExceptions.remove(pair);
                    return pair.second;
                }
            }
        }
        return "";
    }

    /**
     * Null until addExceptions has run.
     */
    public Collection<JavadocProcessor.Pair<String, String>> getUnusedExceptions()
    {
        return _unusedExceptions;
    }

    public Collection<JavadocProcessor.Pair<String, String>> getUnusedParameters()
    {
        return _unusedParameters;
    }

    /**
     * The lists are created on first use and then appended to, so repeated calls add pairs rather
     * than replace them.
     */
    void addParameters(Collection<JavadocProcessor.Pair<String, String>> parameters)
    {
        if (_parameters == null) _parameters = new ArrayList<JavadocProcessor.Pair<String, String>>();
        _parameters.addAll(parameters);
        if (_unusedParameters == null)
        {
            _unusedParameters = new ArrayList<JavadocProcessor.Pair<String, String>>();
        }
        _unusedParameters.addAll(parameters);
    }

    Collection<JavadocProcessor.Pair<String, String>> getParameters()
    {
        return _parameters;
    }

    /**
     * Wraps one name and text in a pair and sends it through addExceptions, so it also lands in
     * the unused list.
     */
    public void addException(String exceptionName, String exceptionDoc)
    {
        Collection<JavadocProcessor.Pair<String, String>> exceptions = new ArrayList<JavadocProcessor.Pair<String, String>>();
        JavadocProcessor.Pair<String, String> exceptionPair = new JavadocProcessor.Pair<String, String>();
        exceptionPair.first = exceptionName;
        exceptionPair.second = exceptionDoc;
        exceptions.add(exceptionPair);
        addExceptions(exceptions);
    }

    void addExceptions(Collection<JavadocProcessor.Pair<String, String>> exceptions)
    {
        if (_exceptions == null) _exceptions = new ArrayList<JavadocProcessor.Pair<String, String>>();
        _exceptions.addAll(exceptions);
        if (_unusedExceptions == null)
        {
            _unusedExceptions = new ArrayList<JavadocProcessor.Pair<String, String>>();
        }
        _unusedExceptions.addAll(exceptions);
    }

    Collection<JavadocProcessor.Pair<String, String>> getExceptions()
    {
        return _exceptions;
    }
}
