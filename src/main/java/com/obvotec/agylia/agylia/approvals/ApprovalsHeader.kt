/*
 * Holds one section title and whether that section is expanded.
 */
package com.obvotec.agylia.agylia.approvals

class ApprovalsHeader(var title: String){
    var open: Boolean = false
}
