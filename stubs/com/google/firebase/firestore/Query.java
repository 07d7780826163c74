// Stand-in for Cloud Firestore's query (the library is not served here). It runs over the
// in-memory documents: keeps those whose field exists and is greater than the value, orders them
// by that field and then by id (by id alone without a filter), starts after the given document
// and stops at the limit.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {

    final Map<String, Map<String, Object>> documents;
    private final String field;
    private final Object value;
    private final DocumentSnapshot after;
    private final long limit;

    Query(Map<String, Map<String, Object>> documents, String field, Object value, DocumentSnapshot after, long limit) {
        this.documents = documents;
        this.field = field;
        this.value = value;
        this.after = after;
        this.limit = limit;
    }

    public Query whereGreaterThan(String field, Object value) {
        return new Query(documents, field, value, after, limit);
    }

    public Query startAfter(DocumentSnapshot document) {
        return new Query(documents, field, value, document, limit);
    }

    public Query limit(long limit) {
        return new Query(documents, field, value, after, limit);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> matches = new ArrayList<>();
        synchronized (documents) {
            for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
                Object fieldValue = field == null ? null : document.getValue().get(field);
                if (field == null || compare(fieldValue, value) > 0) {
                    matches.add(new QueryDocumentSnapshot(document.getKey(), document.getValue()));
                }
            }
        }
        Comparator<DocumentSnapshot> order = (a, b) -> {
            int byField = field == null ? 0 : compare(a.getData().get(field), b.getData().get(field));
            return byField != 0 ? byField : a.getId().compareTo(b.getId());
        };
        matches.sort(order);
        List<QueryDocumentSnapshot> page = new ArrayList<>();
        for (QueryDocumentSnapshot document : matches) {
            if (page.size() < limit && (after == null || order.compare(document, after) > 0)) {
                page.add(document);
            }
        }
        return Tasks.forResult(new QuerySnapshot(page));
    }

    /** Orders numbers by value and other values of one type by their own order; null or mixed types never match. */
    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return Integer.MIN_VALUE;
    }
}
