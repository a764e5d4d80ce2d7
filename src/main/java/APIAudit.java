public enum APIAudit {
    // meta-option for accepting all APIs. APIs without any audit are treated as public
    // APIs when the option is set.
    NOTSET,

    // annotation @internal
    INTERNAL,

    // annotation @deprecated
    DEPRECATED;

    /**
     * Maps the auditing option to a mode; null means no filter, so NOTSET. Only the exact
     * lowercase strings are accepted, anything else throws.
     */
    public static APIAudit initAPIAuditing(String filterStr) {
        if (filterStr == null) {
            return NOTSET;
        }
        if (filterStr.equals("internal")) {
            return INTERNAL;
        }
        if (filterStr.equals("deprecated")) {
            return DEPRECATED;
        }
        throw new IllegalArgumentException("Unsupported API auditing type: " + filterStr);
    }
}
