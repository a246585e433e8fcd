package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Proxy for a managed LrsConfig: every field read or write goes straight to one Realm row, and
 * identity is the Realm path, table name and row index, not the field values.
 */
@SuppressWarnings("all")
public class com_obvotec_agylia_agylia_Data_LrsConfigRealmProxy extends com.obvotec.agylia.agylia.Data.LrsConfig
    implements RealmObjectProxy, com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface {

    /**
     * Caches the column indices of the three LrsConfig fields so that accessors do not look
     * columns up by name on every call.
     */
    static final class LrsConfigColumnInfo extends ColumnInfo {
        long endPointIndex;
        long authTokenIndex;
        long agentIndex;
        long maxColumnIndexValue;

        LrsConfigColumnInfo(OsSchemaInfo schemaInfo) {
            // The capacity of 3 matches the three addColumnDetails calls below; a new persisted
            // field needs both changed.
            super(3);
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("LrsConfig");
            this.endPointIndex = addColumnDetails("endPoint", "endPoint", objectSchemaInfo);
            this.authTokenIndex = addColumnDetails("authToken", "authToken", objectSchemaInfo);
            this.agentIndex = addColumnDetails("agent", "agent", objectSchemaInfo);
            // Sizes the OsObjectBuilder in copy(); it must cover every column index used there.
            this.maxColumnIndexValue = objectSchemaInfo.getMaxColumnIndex();
        }

        LrsConfigColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new LrsConfigColumnInfo(this, mutable);
        }

        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final LrsConfigColumnInfo src = (LrsConfigColumnInfo) rawSrc;
            final LrsConfigColumnInfo dst = (LrsConfigColumnInfo) rawDst;
            dst.endPointIndex = src.endPointIndex;
            dst.authTokenIndex = src.authTokenIndex;
            dst.agentIndex = src.agentIndex;
            dst.maxColumnIndexValue = src.maxColumnIndexValue;
        }
    }

    /**
     * Built once when the class loads and shared by every caller of getExpectedObjectSchemaInfo().
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    private LrsConfigColumnInfo columnInfo;
    private ProxyState<com.obvotec.agylia.agylia.Data.LrsConfig> proxyState;

    /**
     * proxyState must already be set by realm$injectObjectContext before this body runs, or this
     * line throws NullPointerException.
     */
    com_obvotec_agylia_agylia_Data_LrsConfigRealmProxy() {
        proxyState.setConstructionFinished();
    }

    @Override
    public void realm$injectObjectContext() {
        if (this.proxyState != null) {
            return;
        }

        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (LrsConfigColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<com.obvotec.agylia.agylia.Data.LrsConfig>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    @SuppressWarnings("cast")
    @Override
    public String realmGet$endPoint() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.endPointIndex);
    }

    @Override
    public void realmSet$endPoint(String value) {
        // The same construction-time rule applies in the authToken and agent setters below.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.endPointIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.endPointIndex, row.getIndex(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.endPointIndex);
        } else {
            proxyState.getRow$realm().setString(columnInfo.endPointIndex, value);
        }
    }

    @SuppressWarnings("cast")
    @Override
    public String realmGet$authToken() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.authTokenIndex);
    }

    @Override
    public void realmSet$authToken(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.authTokenIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.authTokenIndex, row.getIndex(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.authTokenIndex);
        } else {
            proxyState.getRow$realm().setString(columnInfo.authTokenIndex, value);
        }
    }

    @SuppressWarnings("cast")
    @Override
    public String realmGet$agent() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.agentIndex);
    }

    @Override
    public void realmSet$agent(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.agentIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.agentIndex, row.getIndex(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.agentIndex);
        } else {
            proxyState.getRow$realm().setString(columnInfo.agentIndex, value);
        }
    }

    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // Three persisted string properties and no computed ones. Each is not a primary key, not
        // indexed and not required, so all three accept null.
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("LrsConfig", 3, 0);
        builder.addPersistedProperty("endPoint", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("authToken", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("agent", RealmFieldType.STRING, false, false, false);
        return builder.build();
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    public static LrsConfigColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new LrsConfigColumnInfo(schemaInfo);
    }

    public static String getSimpleClassName() {
        return "LrsConfig";
    }

    public static final class ClassNameHelper {
        /**
         * Must match the table name used in createExpectedObjectSchemaInfo and
         * LrsConfigColumnInfo.
         */
        public static final String INTERNAL_CLASS_NAME = "LrsConfig";
    }

    @SuppressWarnings("cast")
    public static com.obvotec.agylia.agylia.Data.LrsConfig createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // Accepts default values and excludes no fields. Like any Realm object creation, this
        // needs an open write transaction.
        com.obvotec.agylia.agylia.Data.LrsConfig obj = realm.createObjectInternal(com.obvotec.agylia.agylia.Data.LrsConfig.class, true, Collections.<String> emptyList());

        final com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface objProxy = (com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface) obj;
        if (json.has("endPoint")) {
            if (json.isNull("endPoint")) {
                objProxy.realmSet$endPoint(null);
            } else {
                objProxy.realmSet$endPoint((String) json.getString("endPoint"));
            }
        }
        if (json.has("authToken")) {
            if (json.isNull("authToken")) {
                objProxy.realmSet$authToken(null);
            } else {
                objProxy.realmSet$authToken((String) json.getString("authToken"));
            }
        }
        if (json.has("agent")) {
            if (json.isNull("agent")) {
                objProxy.realmSet$agent(null);
            } else {
                objProxy.realmSet$agent((String) json.getString("agent"));
            }
        }
        return obj;
    }

    @SuppressWarnings("cast")
    public static com.obvotec.agylia.agylia.Data.LrsConfig createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        final com.obvotec.agylia.agylia.Data.LrsConfig obj = new com.obvotec.agylia.agylia.Data.LrsConfig();
        final com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface objProxy = (com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface) obj;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("endPoint")) {
                // A null token must still be consumed with skipValue, or the reader would stay on
                // it and nextName would fail.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$endPoint(null);
                } else {
                    objProxy.realmSet$endPoint((String) reader.nextString());
                }
            } else if (name.equals("authToken")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$authToken(null);
                } else {
                    objProxy.realmSet$authToken((String) reader.nextString());
                }
            } else if (name.equals("agent")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$agent(null);
                } else {
                    objProxy.realmSet$agent((String) reader.nextString());
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return realm.copyToRealm(obj);
    }

    /**
     * The thread-local context is set before construction so the constructor's injectObjectContext
     * can pick up this row. It is cleared afterwards so a later unrelated construction cannot bind
     * to the same row.
     */
    private static com_obvotec_agylia_agylia_Data_LrsConfigRealmProxy newProxyInstance(BaseRealm realm, Row row) {
        // Ignore default values
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(com.obvotec.agylia.agylia.Data.LrsConfig.class), false, Collections.<String> emptyList());
        com_obvotec_agylia_agylia_Data_LrsConfigRealmProxy obj = new com_obvotec_agylia_agylia_Data_LrsConfigRealmProxy();
        objectContext.clear();
        return obj;
    }

    /**
     * An object already managed by a Realm at the same path is returned as is. An object from a
     * Realm on another thread is rejected. The cache returns the same copy when one source object
     * is reached more than once in a single call.
     */
    public static com.obvotec.agylia.agylia.Data.LrsConfig copyOrUpdate(Realm realm, LrsConfigColumnInfo columnInfo, com.obvotec.agylia.agylia.Data.LrsConfig object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        if (object instanceof RealmObjectProxy) {
            RealmObjectProxy proxy = (RealmObjectProxy) object;
            if (proxy.realmGet$proxyState().getRealm$realm() != null) {
                BaseRealm otherRealm = proxy.realmGet$proxyState().getRealm$realm();
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (com.obvotec.agylia.agylia.Data.LrsConfig) cachedRealmObject;
        } else {
            return copy(realm, columnInfo, object, update, cache, flags);
        }
    }

    /**
     * All three fields are gathered in the builder and the row is created in one step, so no
     * half-filled row is ever visible.
     */
    public static com.obvotec.agylia.agylia.Data.LrsConfig copy(Realm realm, LrsConfigColumnInfo columnInfo, com.obvotec.agylia.agylia.Data.LrsConfig newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (com.obvotec.agylia.agylia.Data.LrsConfig) cachedRealmObject;
        }

        com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface realmObjectSource = (com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface) newObject;

        Table table = realm.getTable(com.obvotec.agylia.agylia.Data.LrsConfig.class);
        OsObjectBuilder builder = new OsObjectBuilder(table, columnInfo.maxColumnIndexValue, flags);

        // Add all non-"object reference" fields
        builder.addString(columnInfo.endPointIndex, realmObjectSource.realmGet$endPoint());
        builder.addString(columnInfo.authTokenIndex, realmObjectSource.realmGet$authToken());
        builder.addString(columnInfo.agentIndex, realmObjectSource.realmGet$agent());

        // Create the underlying object and cache it
        Row row = builder.createNewObject();
        com_obvotec_agylia_agylia_Data_LrsConfigRealmProxy realmObjectCopy = newProxyInstance(realm, row);
        // The source is mapped to its copy, so later references to the same object reuse this row
        // instead of adding another.
        cache.put(newObject, realmObjectCopy);

        return realmObjectCopy;
    }

    /**
     * Returns the row index. An object already managed in a Realm at this path is not inserted
     * again; its existing index is returned.
     */
    public static long insert(Realm realm, com.obvotec.agylia.agylia.Data.LrsConfig object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy) {
            RealmObjectProxy proxy = (RealmObjectProxy) object;
            if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return proxy.realmGet$proxyState().getRow$realm().getIndex();
            }
        }
        Table table = realm.getTable(com.obvotec.agylia.agylia.Data.LrsConfig.class);
        long tableNativePtr = table.getNativePtr();
        LrsConfigColumnInfo columnInfo = (LrsConfigColumnInfo) realm.getSchema().getColumnInfo(com.obvotec.agylia.agylia.Data.LrsConfig.class);
        long rowIndex = OsObject.createRow(table);
        // The cache entry is recorded before the fields are written, so the mapping exists even
        // when all fields are null.
        cache.put(object, rowIndex);
        String realmGet$endPoint = ((com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface) object).realmGet$endPoint();
        // Null values are left unwritten, so those columns keep whatever a new row starts with.
        if (realmGet$endPoint != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.endPointIndex, rowIndex, realmGet$endPoint, false);
        }
        String realmGet$authToken = ((com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface) object).realmGet$authToken();
        if (realmGet$authToken != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.authTokenIndex, rowIndex, realmGet$authToken, false);
        }
        String realmGet$agent = ((com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface) object).realmGet$agent();
        if (realmGet$agent != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.agentIndex, rowIndex, realmGet$agent, false);
        }
        return rowIndex;
    }

    /**
     * The table and column info are fetched once for the whole batch. Objects already in the cache
     * are skipped, so an object repeated in the iterator yields only one row.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(com.obvotec.agylia.agylia.Data.LrsConfig.class);
        long tableNativePtr = table.getNativePtr();
        LrsConfigColumnInfo columnInfo = (LrsConfigColumnInfo) realm.getSchema().getColumnInfo(com.obvotec.agylia.agylia.Data.LrsConfig.class);
        com.obvotec.agylia.agylia.Data.LrsConfig object = null;
        while (objects.hasNext()) {
            object = (com.obvotec.agylia.agylia.Data.LrsConfig) objects.next();
            if(cache.containsKey(object)) {
                continue;
            }
            if (object instanceof RealmObjectProxy) {
                RealmObjectProxy proxy = (RealmObjectProxy) object;
                if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    cache.put(object, proxy.realmGet$proxyState().getRow$realm().getIndex());
                    continue;
                }
            }
            long rowIndex = OsObject.createRow(table);
            cache.put(object, rowIndex);
            String realmGet$endPoint = ((com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface) object).realmGet$endPoint();
            if (realmGet$endPoint != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.endPointIndex, rowIndex, realmGet$endPoint, false);
            }
            String realmGet$authToken = ((com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface) object).realmGet$authToken();
            if (realmGet$authToken != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.authTokenIndex, rowIndex, realmGet$authToken, false);
            }
            String realmGet$agent = ((com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface) object).realmGet$agent();
            if (realmGet$agent != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.agentIndex, rowIndex, realmGet$agent, false);
            }
        }
    }

    /**
     * Like insert, this always creates a new row for an object not managed here. Unlike insert, it
     * writes null explicitly for null fields.
     */
    public static long insertOrUpdate(Realm realm, com.obvotec.agylia.agylia.Data.LrsConfig object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy) {
            RealmObjectProxy proxy = (RealmObjectProxy) object;
            if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return proxy.realmGet$proxyState().getRow$realm().getIndex();
            }
        }
        Table table = realm.getTable(com.obvotec.agylia.agylia.Data.LrsConfig.class);
        long tableNativePtr = table.getNativePtr();
        LrsConfigColumnInfo columnInfo = (LrsConfigColumnInfo) realm.getSchema().getColumnInfo(com.obvotec.agylia.agylia.Data.LrsConfig.class);
        long rowIndex = OsObject.createRow(table);
        cache.put(object, rowIndex);
        String realmGet$endPoint = ((com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface) object).realmGet$endPoint();
        if (realmGet$endPoint != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.endPointIndex, rowIndex, realmGet$endPoint, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.endPointIndex, rowIndex, false);
        }
        String realmGet$authToken = ((com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface) object).realmGet$authToken();
        if (realmGet$authToken != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.authTokenIndex, rowIndex, realmGet$authToken, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.authTokenIndex, rowIndex, false);
        }
        String realmGet$agent = ((com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface) object).realmGet$agent();
        if (realmGet$agent != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.agentIndex, rowIndex, realmGet$agent, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.agentIndex, rowIndex, false);
        }
        return rowIndex;
    }

    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(com.obvotec.agylia.agylia.Data.LrsConfig.class);
        long tableNativePtr = table.getNativePtr();
        LrsConfigColumnInfo columnInfo = (LrsConfigColumnInfo) realm.getSchema().getColumnInfo(com.obvotec.agylia.agylia.Data.LrsConfig.class);
        com.obvotec.agylia.agylia.Data.LrsConfig object = null;
        while (objects.hasNext()) {
            object = (com.obvotec.agylia.agylia.Data.LrsConfig) objects.next();
            if(cache.containsKey(object)) {
                continue;
            }
            if (object instanceof RealmObjectProxy) {
                RealmObjectProxy proxy = (RealmObjectProxy) object;
                if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    cache.put(object, proxy.realmGet$proxyState().getRow$realm().getIndex());
                    continue;
                }
            }
            long rowIndex = OsObject.createRow(table);
            cache.put(object, rowIndex);
            String realmGet$endPoint = ((com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface) object).realmGet$endPoint();
            if (realmGet$endPoint != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.endPointIndex, rowIndex, realmGet$endPoint, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.endPointIndex, rowIndex, false);
            }
            String realmGet$authToken = ((com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface) object).realmGet$authToken();
            if (realmGet$authToken != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.authTokenIndex, rowIndex, realmGet$authToken, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.authTokenIndex, rowIndex, false);
            }
            String realmGet$agent = ((com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface) object).realmGet$agent();
            if (realmGet$agent != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.agentIndex, rowIndex, realmGet$agent, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.agentIndex, rowIndex, false);
            }
        }
    }

    /**
     * Copies a managed object into a plain one. Null input, or currentDepth above maxDepth,
     * returns null; for example, depth 2 with maxDepth 1 gives null.
     */
    public static com.obvotec.agylia.agylia.Data.LrsConfig createDetachedCopy(com.obvotec.agylia.agylia.Data.LrsConfig realmObject, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        RealmObjectProxy.CacheData<RealmModel> cachedObject = cache.get(realmObject);
        com.obvotec.agylia.agylia.Data.LrsConfig unmanagedObject;
        // First time this source is seen: record the depth it was found at, so later visits can
        // decide whether to reuse the copy.
        if (cachedObject == null) {
            unmanagedObject = new com.obvotec.agylia.agylia.Data.LrsConfig();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                return (com.obvotec.agylia.agylia.Data.LrsConfig) cachedObject.object;
            }
            unmanagedObject = (com.obvotec.agylia.agylia.Data.LrsConfig) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface unmanagedCopy = (com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface) unmanagedObject;
        com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface realmSource = (com_obvotec_agylia_agylia_Data_LrsConfigRealmProxyInterface) realmObject;
        unmanagedCopy.realmSet$endPoint(realmSource.realmGet$endPoint());
        unmanagedCopy.realmSet$authToken(realmSource.realmGet$authToken());
        unmanagedCopy.realmSet$agent(realmSource.realmGet$agent());

        return unmanagedObject;
    }

    @Override
    public String toString() {
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("LrsConfig = proxy[");
        stringBuilder.append("{endPoint:");
        stringBuilder.append(realmGet$endPoint() != null ? realmGet$endPoint() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{authToken:");
        stringBuilder.append(realmGet$authToken() != null ? realmGet$authToken() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{agent:");
        stringBuilder.append(realmGet$agent() != null ? realmGet$agent() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        com_obvotec_agylia_agylia_Data_LrsConfigRealmProxy aLrsConfig = (com_obvotec_agylia_agylia_Data_LrsConfigRealmProxy)o;

        String path = proxyState.getRealm$realm().getPath();
        String otherPath = aLrsConfig.proxyState.getRealm$realm().getPath();
        if ((path != null) ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aLrsConfig.proxyState.getRow$realm().getTable().getName();
        if ((tableName != null) ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (proxyState.getRow$realm().getIndex() != aLrsConfig.proxyState.getRow$realm().getIndex()) return false;

        return true;
    }
}
