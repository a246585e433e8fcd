// Stand-in for Realm (io.realm.RealmQuery), in memory, for running the app off-device. Conditions
// read the named fields by reflection; or() splits them into alternatives, each a chain of ands.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E> {
    private final Realm realm;
    private final Supplier<List<E>> source;
    private final List<List<Predicate<E>>> alternatives = new ArrayList<>();
    private Comparator<E> order;
    private long limit = -1;

    RealmQuery(Realm realm, Supplier<List<E>> source) {
        this.realm = realm;
        this.source = source;
        alternatives.add(new ArrayList<>());
    }

    private RealmQuery<E> where(String field, Predicate<Object> test) {
        alternatives.get(alternatives.size() - 1).add(e -> test.test(Realm.read(e, field)));
        return this;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return where(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return where(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String field, String value) {
        return where(field, v -> !Objects.equals(v, value));
    }

    /**
     * A field that is not a Date fails only when the query runs, with a ClassCastException,
     * whereas Realm rejects a condition on a field of another type with an
     * IllegalArgumentException.
     */
    public RealmQuery<E> greaterThanOrEqualTo(String field, Date value) {
        return where(field, v -> v != null && ((Date) v).compareTo(value) >= 0);
    }

    public RealmQuery<E> in(String field, String[] values) {
        return where(field, v -> Arrays.asList(values).contains(v));
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        return where(field, v -> v != null && (casing == Case.INSENSITIVE
                ? v.toString().toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                : v.toString().contains(value)));
    }

    public RealmQuery<E> or() {
        alternatives.add(new ArrayList<>());
        return this;
    }

    /**
     * Any value is taken, and a negative one means no limit, whereas Realm throws
     * IllegalArgumentException for a limit below 1.
     */
    public RealmQuery<E> limit(long limit) {
        this.limit = limit;
        return this;
    }

    public RealmQuery<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    /** Nulls come first in ascending order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String field, Sort sortOrder) {
        Comparator<E> ascending = (a, b) -> {
            Comparable x = (Comparable) Realm.read(a, field), y = (Comparable) Realm.read(b, field);
            return x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
        };
        order = sortOrder == Sort.DESCENDING ? ascending.reversed() : ascending;
        return this;
    }

    List<E> run() {
        List<E> found = new ArrayList<>();
        for (E e : source.get()) {
            if (alternatives.stream().anyMatch(all -> all.stream().allMatch(p -> p.test(e)))) {
                found.add(e);
            }
        }
        if (order != null) {
            found.sort(order);
        }
        return limit >= 0 && found.size() > limit ? new ArrayList<>(found.subList(0, (int) limit)) : found;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this::run, false);
    }

    /** Runs at once; the results report their load to the first listener added. */
    public RealmResults<E> findAllAsync() {
        return new RealmResults<>(realm, this::run, true);
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return run().size();
    }
}
