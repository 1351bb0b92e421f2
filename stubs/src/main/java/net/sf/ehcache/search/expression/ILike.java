/*
 * Stand-in for the cache core's class of the same name: the getters the query interpreters call.
 */
package net.sf.ehcache.search.expression;

/**
 * Matches where the attribute matches the pattern, ignoring case ('*' any run of characters, '?' one).
 */
public class ILike extends AttributeCriteria {

    private final String regex;

    public ILike(String attributeName, String regex) {
        super(attributeName);
        this.regex = regex;
    }

    public String getRegex() {
        return regex;
    }
}
