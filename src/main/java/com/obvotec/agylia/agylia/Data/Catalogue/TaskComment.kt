package com.obvotec.agylia.agylia.Data.Catalogue

import java.io.Serializable

/**
 * One comment on a task. timestamp is UTC in the form yyyy-MM-dd'T'HH:mm:ss'Z'.
 */
class TaskComment : Serializable {
    var comment: String = ""
    var commenterId: String = ""
    var commenterName: String = ""
    var mail: String = ""
    var timestamp: String = ""
}
