// Stand-in for the host platform: a filter condition. and/or change the receiver: a.and(b).or(c) means (a AND b) OR c.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import standin.Values;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[] {Boolean.TRUE, other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] {Boolean.FALSE, other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every property this filter and its nested filters name. */
    public List<String> getProperties() {
        List<String> names = new ArrayList<>();
        names.add(property);
        for (Object[] nest : nests) {
            names.addAll(((QFilter) nest[1]).getProperties());
        }
        return names;
    }

    /** Tests a row whose values the resolver gives by property path. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = Values.test(resolver.apply(property), cp, value);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(resolver);
            result = (Boolean) nest[0] ? result && other : result || other;
        }
        return result;
    }
}
