/*
 * Builds a serializable request body for commenting on a task: the task and learner ids and the
 * fixed action AddComment go into params.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task

import java.io.Serializable
import java.util.HashMap

class AddCommentBody(task_id: String, learner_id: String, text: String): Serializable {
    internal var params = HashMap<String, Any>()
    /**
     * The comment text is kept in its own field rather than in params.
     */
    internal var comment_text: String

    init {
        this.comment_text = text
        this.params["task_id"] = task_id
        this.params["action"] = "AddComment"
        this.params["learner_id"] = learner_id
    }
}
