/*
 * Declares an empty LoginService interface with no members to implement.
 */
package com.obvotec.agylia.agylia.LoginFlow

interface LoginService {

}
