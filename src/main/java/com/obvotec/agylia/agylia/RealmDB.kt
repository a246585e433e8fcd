/*
 * Wraps one encrypted Realm database, opened in the constructor, and offers queries and
 * transactional writes for the catalogue, categories, application config, signed-in user, user
 * profile, notifications and downloads. The encryption key comes from createAndStoreKey, which
 * keeps a random key in encrypted shared preferences so the same file opens on later launches.
 * Reads return live managed objects or RealmResults, or plain lists built from them. Writes use
 * executeTransaction or an explicit begin/commit pair. Every method uses the single realm field,
 * so calls must come from the thread that created this object.
 */
package com.obvotec.agylia.agylia

import android.content.Context
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.obvotec.agylia.agylia.Data.Application.ApplicationConfig
import com.obvotec.agylia.agylia.Data.Application.ApplicationService
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.Category
import com.obvotec.agylia.agylia.Data.Catalogue.Entire
import com.obvotec.agylia.agylia.Data.Catalogue.UserCatalogue
import com.obvotec.agylia.agylia.Data.Download.ItemDownload
import com.obvotec.agylia.agylia.Data.StoredNotification
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.Data.User.UserProfileData
import com.obvotec.agylia.agylia.Data.User.UserProfileEntry
import com.obvotec.agylia.agylia.Util.DownloadState
import com.obvotec.agylia.agylia.Util.Store
import com.obvotec.agylia.agylia.services.AuthenticatorService.SignInResponse
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmResults
import java.io.IOException
import java.security.SecureRandom

class RealmDB internal constructor(internal var context: Context) {
    /**
     * Opened once in init, and a Realm instance is confined to the thread that opened it.
     */
    var realm: Realm
        internal set
    private val logTag = "Realm DB"


    /**
     * Built fresh on each access, which also runs createAndStoreKey. A model change that would
     * need a migration deletes the file and all its data instead of migrating.
     */
    val realmConfig: RealmConfiguration
        get() {
            return RealmConfiguration.Builder()
                .name("V9")
                .schemaVersion(9)
                .encryptionKey(createAndStoreKey())
                .deleteRealmIfMigrationNeeded()
                .build()
        }

    /**
     * Returns only categories flagged showInCatalogue, in ascending index order. toList gives a
     * plain list that does not follow later writes.
     */
    val categories: List<Category>
        get() = realm.where(Category::class.java).equalTo("showInCatalogue", true).sort("index").findAll().toList()


    /**
     * Returns all catalogue items in a new mutable ArrayList, so the list itself does not grow or
     * shrink with later writes.
     */
    val baseCatalogueItems: ArrayList<CatalogueItem>
        get() {
            val result = realm.where(CatalogueItem::class.java).findAll()
            val arrayList = ArrayList<CatalogueItem>()
            arrayList.addAll(result)
            return arrayList
        }

    /**
     * Null until storeApplicationConfig has stored a config.
     */
    val applicationConfig: ApplicationConfig?
        get() = realm.where(ApplicationConfig::class.java).findFirst()

    /**
     * These are live results, so the collection updates as services are written.
     */
    val applicationService: RealmResults<ApplicationService>
        get() = realm.where(ApplicationService::class.java).findAll()

    val savedUser: UserProfile?
        get() {

            val result = realm.where(UserProfile::class.java).findFirst()

            // saveUser and saveUserProfile store profile values as flat key/value strings, and
            // they are merged back into the profile map here, overwriting equal keys. With no
            // stored UserProfile, the ?. calls make the loop do nothing.
            val entryList = realm.where(UserProfileEntry::class.java).findAll().toList()

            for (entry in entryList) {
                result?.profile?.put(entry.key.toString(), entry.value.toString())
            }

            if (result == null) {
                Log.w(logTag, "getSavedUser: returning null")
            }
            return result
        }

    val signedInUser: SignInResponse?
        get() {
            // saveUser(SignInResponse) keeps at most one record, so the first is the current user.
            val user = realm.where(SignInResponse::class.java).findFirst()
            if (user == null) {
                Log.w(logTag, "getSignedInUser: returning null")
            }
            return user
        }

    /**
     * saveUserCatalogue calls this once, on the first change after its write.
     */
    interface RealmCallback {
        fun realmUpdate()
    }

    init {
        realm = Realm.getInstance(realmConfig)
    }

    fun storeApplicationConfig(applicationConfig: ApplicationConfig) {
        realm.executeTransaction { r -> r.copyToRealmOrUpdate(applicationConfig) }
    }

    fun getCatalogueItemQuery(primaryKey: String): RealmResults<CatalogueItem> {
        // Returns at once, and the results fill in later on a Looper thread, so they may be empty
        // when first read.
        return realm.where(CatalogueItem::class.java).equalTo("primaryKey", primaryKey).findAllAsync()
    }

    fun getBaseCatalogueItemViaKey(primaryKey: String): CatalogueItem {
        getCatalogueItemQuery(primaryKey)
        // first() on empty results throws, so the key must exist.
        return realm.where(CatalogueItem::class.java).equalTo("primaryKey", primaryKey).findAll().first()!!
    }

    fun getBaseCatalogueItemViaContentKey(key: String): CatalogueItem {
        getCatalogueItemQuery(key)
        // Matches the id field, not primaryKey. saveUserCatalogue sets both to the same value, so
        // the two lookups find the same item.
        return realm.where(CatalogueItem::class.java).equalTo("id", key).findAll().first()!!
    }

    fun getCatalogItemViaIdOrNull(key: String): CatalogueItem? {
        val result = realm.where(CatalogueItem::class.java).equalTo("id", key).findAll()
        return if (result.size > 0) {
            result.first()
        } else {
            null
        }
    }

    fun getCatalogItemViaActivityId(id: String): CatalogueItem? {
        val result = realm.where(CatalogueItem::class.java).equalTo("activityId", id).findFirst()
        return result
    }

    fun saveUserCatalogue(userCatalogue: UserCatalogue, callBack: RealmCallback) {
        realm.executeTransaction { r ->
            r.delete(Entire::class.java)
            for (item in userCatalogue.items) {
                // Set Primary Key
                item.primaryKey = item.id
                // The IOException comes from loading the stop-word asset. When it is thrown, the
                // item is still saved, but xAll is not rebuilt.
                try {
                    if (item.targetingMode != "NotDirectlyTargeted" || item.targetingMode == "NotDirectlyTargeted") {
                        if (item.entries.size > 0 && item.entries != null) {
                            for (entry in item.entries) {
                                // Points each entry back to its item by id.
                                entry.parent = item.id
                            }
                        }

                        // Builds search text. For example, id 42, name Safety, type Course and
                        // description "the basics of safety", with "the" and "of" as stop words,
                        // gives "42 Safety  Course basics safety ".
                        item.xAll = (item.id + " " + item.name + "  " + item.friendlyType + " "
                                + TokenLoader.removeStopWords(context, item.description)) }
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                // Mark downloaded
                if (item.isDownloaded(context)) {
                    item.downloadState = DownloadState.DOWNLOADED.toString()
                }
            }
            // Set Primary Keys
            for (cat in userCatalogue.categories) {
                // A category with a null id throws here, which cancels the whole transaction and
                // leaves the previous data in place.
                cat.primaryKey = cat.id!!
            }
            // Writes the catalogue with its nested items and categories, replacing objects that
            // have the same primary keys.
            r.copyToRealmOrUpdate(userCatalogue)

            // Notify once on the next change, then stop listening
            r.addChangeListener { _ ->
                callBack.realmUpdate()
                // removeAllChangeListeners drops every listener on this Realm instance, not only
                // this one.
                r.removeAllChangeListeners()
            }
        }
    }

    fun saveItem(item: CatalogueItem) {
        realm.executeTransaction { r -> r.copyToRealmOrUpdate(item) }
    }

    fun saveItemComplete(item: CatalogueItem) {
        // completion is set inside the transaction because a managed item may only be changed
        // during one.
        realm.beginTransaction()
        item.completion = "Completed"
        realm.insertOrUpdate(item)
        realm.commitTransaction()
    }

    fun saveUser(signInResponse: SignInResponse) {
        Log.i(logTag, "saveUser: saving user with name: ${signInResponse.userName}")
        realm.executeTransaction { r ->
            r.delete(SignInResponse::class.java)
            r.insertOrUpdate(signInResponse)
        }
    }

    fun updateUser(userProfile: UserProfile) {
        // Unlike saveUser(UserProfile), this leaves the stored profile entries untouched.
        realm.executeTransaction { r ->
            r.insertOrUpdate(userProfile)
        }
    }

    fun saveUserProfile(userProfile: UserProfile) {
        realm.executeTransaction { r ->
            r.delete(UserProfileData::class.java)
            r.delete(UserProfileEntry::class.java)
            val data = UserProfileData()
            val entries: MutableSet<String> = userProfile.profile.keys
            val valueEntry = UserProfileEntry()
            for (key in entries) {
                val newEntry = UserProfileEntry()
                newEntry.key = key

                var value = userProfile.profile[key].toString()
                // List values lose their brackets: a list of a and b prints as "[a, b]" and is
                // stored as "a, b".
                if (userProfile.profile[key] is ArrayList<*>){
                    value = value.substring(1,value.length -1)
                }

                newEntry.value = value
                data.profileMap!!.add(newEntry)
            }
            r.insertOrUpdate(data)
        }
    }

    fun saveUser(userProfile: UserProfile) {
        realm.executeTransaction { r ->
            r.delete(UserProfile::class.java)
            r.delete(UserProfileData::class.java)
            r.delete(UserProfileEntry::class.java)
            r.insertOrUpdate(userProfile)
            val data = UserProfileData()
            val entries: MutableSet<String> = userProfile.profile.keys


            for (key in entries) {
                val newEntry = UserProfileEntry()
                newEntry.key = key
                // Values are stored as strings, so a null value becomes the text "null".
                var value = userProfile.profile[key].toString()

                if (userProfile.profile[key] is ArrayList<*>){
                     value = value.substring(1,value.length - 1)
                }

                newEntry.value = value
                data.profileMap!!.add(newEntry)
            }

            r.insertOrUpdate(data)
        }
        Log.i(logTag, "saveUserProfile: saved user profile for: ${userProfile.username}")
    }


    fun clearRealmData() {
        // Deletes every object of every model, including user, catalogue and notifications. The
        // encryption key stays in preferences.
        realm.executeTransaction { r -> r.deleteAll() }
        Log.i(logTag, "clearRealmData: clearing all data")
    }


    fun deleteUserCatalogue() {}

    fun notificationsRealmResult(): RealmResults<StoredNotification> {
        // Returns live results, unlike fetchNotifications, which returns a plain list.
        return realm.where(StoredNotification::class.java).findAll()
    }

    fun fetchNotifications(): List<StoredNotification> {
        val results = realm.where(StoredNotification::class.java).findAll()
        return results.toList()
    }

    fun fetchEntries(id: String): Entire {
        val results = realm.where(Entire::class.java).equalTo("itemId", id).findAll()
        // Throws when no Entire has this itemId.
        return results.first()!!
    }

    fun fetchNotificationViaKey(pkey: String): StoredNotification? {
        val results = realm.where(StoredNotification::class.java).equalTo("primaryKey", pkey).findAll()
        // Null when no notification has this key, as after signing out.
        return results.firstOrNull()
    }

    fun storeNotification(note: StoredNotification) {
        realm.beginTransaction()
        realm.insertOrUpdate(note)
        realm.commitTransaction()
    }


    /**
     * Returns the int of unread notifications, by filtering the Realm list for 'read' = false
     */
    fun getUnreadCount(): Int {
        // Filters the full set again for read = false and counts the matches, so 5 stored with 2
        // read gives 3.
        val notificationList = realm.where(StoredNotification::class.java).findAll().where().equalTo("read", false).count().toInt()
        return notificationList
    }

    fun storeItemDownload(download: ItemDownload) {
        realm.beginTransaction()
        realm.insertOrUpdate(download)
        realm.commitTransaction()
    }

    fun getItemDownViaIdOrNull(key: String): ItemDownload? {
        // Matches on itemId and returns the first match or null.
        val result = realm.where(ItemDownload::class.java).equalTo("itemId", key).findAll()
        return if (result.size > 0) {
            result.first()
        } else {
            null
        }
    }


    fun createAndStoreKey(): ByteArray {
        // The master key lives in the Android Keystore and encrypts the preferences file "as",
        // where the database key is kept.
        val spec = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        val sharedPref = EncryptedSharedPreferences.create(
                "as",
                spec,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
        val stringKey = sharedPref.getString("KEY", "")
        // 64 bytes is the key length Realm requires for encryption.
        var key = ByteArray(64)
        if (stringKey!!.isNotEmpty()) {
            // A stored key is decoded back from hex, so the same database file opens on every
            // launch.
            key = Store.hexStringToByteArray(stringKey)
        } else {
            SecureRandom().nextBytes(key)
            // The 64 random bytes become a 128-character hex string.
            val stringKey = Store.bytesToHex(key)
            // commit writes synchronously, so the key is persisted before the file is opened with it.
            sharedPref.edit().putString("KEY", stringKey).commit()
        }
        return key
    }

    companion object {
        private val TAG = "RealmDB"
    }

}
