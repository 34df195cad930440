// Stand-in for io.realm's RealmQuery (see README): conditions on the models' field names over the stored objects.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return where(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return where(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> between(String fieldName, Date from, Date to) {
        return where(fieldName, v -> v != null && !((Date) v).before(from) && !((Date) v).after(to));
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return where(fieldName, v -> v != null && ((Date) v).before(value));
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) {
        return where(fieldName, v -> v != null && !((Date) v).after(value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return where(fieldName, v -> Arrays.asList(values).contains(v));
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Returns a list fixed at this moment, whereas Realm's query results update as the stored data
     * changes.
     */
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E object : Realm.objects(clazz)) {
            if (conditions.stream().allMatch(c -> c.test(object))) {
                found.add(object);
            }
        }
        return new RealmResults<>(found);
    }

    private RealmQuery<E> where(String fieldName, Predicate<Object> test) {
        conditions.add(object -> test.test(Realm.get(object, fieldName)));
        return this;
    }
}
