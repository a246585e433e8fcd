/*
 * Holds a sign-in result as a Realm-persisted object, and each lateinit field throws if it is read
 * before being set.
 */
package com.obvotec.agylia.agylia.services.AuthenticatorService

import com.obvotec.agylia.agylia.Data.LrsConfig

import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass
open class SignInResponse : RealmObject(){
    lateinit var lrsConfig: LrsConfig
    lateinit var scope: String
    lateinit var userId: String
    lateinit var userName: String
}
