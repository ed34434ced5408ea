/*
 * Finds, once per process, the chain of fields that leads from a WebView to the WebViewClient set
 * on it, then uses that chain to read the client out of other WebViews. The first constructor
 * builds a probe WebView holding a fresh client and searches its object graph breadth-first by
 * reflection, caching a FieldChain, or an empty optional when none is found. wrapClient resolves
 * the cached chain against a given WebView and reports OKAY with the client, OKAY with nothing, or
 * FAIL.
 */
package com.ixdenor.bridge;

import android.content.Context;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adanalytics.tracking.bridge.util.optional.OptionalValue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

final class WebViewClientFinder implements ClientFinder {

    /**
     * Null means not yet searched; an empty optional means the search found no chain, and every
     * wrapClient then returns FAIL.
     */
    private static final AtomicReference<OptionalValue<FieldChain<WebViewClient>>> cachedClientRef;

    WebViewClientFinder(Context context) {
        // Only the first thread to set the cache keeps its result; a concurrent search's result is
        // dropped.
        if (cachedClientRef.get() == null) {
            WebView webView = new WebView(context);
            WebViewClient webViewClient = new WebViewClient();
            webView.setWebViewClient(webViewClient);
            FieldChain<WebViewClient> chain = findWrapperChain(webView, webViewClient);
            cachedClientRef.compareAndSet(null, OptionalValue.ofNullable(chain));
        }
    }

    @Override
    public final Pair<Result, OptionalValue<WebViewClient>> wrapClient(WebView webView) {
        Pair<Result, OptionalValue<WebViewClient>> pair;
        OptionalValue cachedChain = (OptionalValue) cachedClientRef.get();
        if (!cachedChain.isPresent()) {
            return new Pair(Result.FAIL, OptionalValue.empty());
        }
        Object resolved = ((FieldChain) cachedChain.get()).resolve(webView);
        // A null result, from an unset client or a null field partway along the chain, is OKAY
        // with nothing; an InaccessibleField or a value of another type is FAIL.
        if (resolved == null || (resolved instanceof WebViewClient)) {
            pair = new Pair(Result.OKAY, OptionalValue.ofNullable((WebViewClient) resolved));
        } else {
            pair = new Pair(Result.FAIL, OptionalValue.empty());
        }
        return pair;
    }

    // Breadth-first search through the WebView's fields for the given client.
    private FieldChain<WebViewClient> findWrapperChain(WebView webView, WebViewClient webViewClient) {
        // Holds FieldPaths, which compare by target, so each object is expanded at most once.
        Set visited = new HashSet();
        Queue queue = new LinkedList();
        queue.add(new FieldPath(this, new Field[0], webView));
        int i = 0;
        // The counter caps the work at 250: each dequeued path adds 1, and that add also covers
        // its first field, while each further field adds 1 more. Example: a target with 3 fields
        // costs 3.
        while (!queue.isEmpty() && i < 250) {
            i++;
            FieldPath fieldPath = (FieldPath) queue.poll();
            if (!visited.contains(fieldPath)) {
                visited.add(fieldPath);
                Map fieldValues = collectFields(fieldPath.target);
                int afterFirst = 0;
                for (Object key : fieldValues.keySet()) {
                    Field field = (Field) key;
                    if (i >= 250) {
                        break;
                    }
                    if (afterFirst != 0) {
                        i++;
                    }
                    Object value = fieldValues.get(field);
                    FieldPath childPath = new FieldPath(this, fieldPath.fieldPath, field, value);
                    // The match is by identity with the probe's client and needs a field type
                    // assignable to WebViewClient, so a field merely typed Object is never the end
                    // of a chain.
                    if (value == webViewClient && WebViewClient.class.isAssignableFrom(field.getType())) {
                        return new FieldChain(this, WebViewClient.class, childPath.fieldPath, (byte) 0);
                    }
                    // Paths already 5 fields long are not expanded, so chains stay at most 5
                    // fields, yet a match is checked before this, so a client at depth 5 is still
                    // found.
                    if (!(value == null || (value instanceof InaccessibleField) || childPath.fieldPath.length >= 5)) {
                        queue.add(childPath);
                    }
                    afterFirst = 1;
                }
            }
        }
        // Reached when the queue empties or the cap is hit without a match; the constructor caches
        // this as an empty optional.
        return null;
    }

    /**
     * Only IllegalAccessException becomes the InaccessibleField marker; other exceptions propagate
     * to the caller.
     */
    Object readField(Object target, Field field) {
        boolean isAccessible = field.isAccessible();
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (IllegalAccessException e) {
            return new InaccessibleField(this, field, (byte) 0);
        } finally {
            // Restores the field's earlier flag, so each read leaves the Field object as it found
            // it.
            field.setAccessible(isAccessible);
        }
    }

    private Map<Field, Object> readFields(Object target, Set<Field> fields) {
        Map<Field, Object> values = new HashMap();
        for (Field field : fields) {
            values.put(field, readField(target, field));
        }
        return values;
    }

    // Collects the non-primitive fields whose type is outside java.lang.
    private Map<Field, Object> collectFields(Object target) {
        Set fields = new HashSet();
        // Only fields declared on the runtime class itself are read, not inherited ones, and
        // static fields are included.
        for (Field field : target.getClass().getDeclaredFields()) {
            Class type = field.getType();
            if (!type.isPrimitive()) {
                Package typePackage = type.getPackage();
                // A missing package counts as outside java.lang, so such fields are kept; a String
                // or Object field is skipped, a Map field kept.
                String name = typePackage != null ? typePackage.getName() : "";
                if (name == null || !name.equals("java.lang")) {
                    fields.add(field);
                }
            }
        }
        return readFields(target, fields);
    }

    static {
        cachedClientRef = new AtomicReference();
    }
}
