/*
 * Builds a serializable task request body whose action name comes from the caller and is stored in
 * params beside the task and learner ids.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task

import java.io.Serializable
import java.util.HashMap

class CancelTaskBody(task_id: String, learner_id: String, text: String, action: String) : Serializable {
    internal var params = HashMap<String, Any>()

    init {
        this.params["task_id"] = task_id
        this.params["action"] = action
        this.params["learner_id"] = learner_id
    }
}
