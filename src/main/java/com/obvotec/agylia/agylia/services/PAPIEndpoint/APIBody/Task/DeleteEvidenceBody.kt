/*
 * Builds a serializable request body that removes an attachment from a task, with the fixed action
 * RemoveAttachment.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task

import java.io.Serializable
import java.util.HashMap

class DeleteEvidenceBody(task_id: String, learner_id: String, attachmentId: String) : Serializable {
    internal var params = HashMap<String, Any>()

    init {
        this.params["learner_id"] = learner_id
        this.params["action"] = "RemoveAttachment"
        // The camelCase constructor argument is stored under the snake_case key attachment_id,
        // like the other keys.
        this.params["attachment_id"] = attachmentId
        this.params["task_id"] = task_id

    }
}
