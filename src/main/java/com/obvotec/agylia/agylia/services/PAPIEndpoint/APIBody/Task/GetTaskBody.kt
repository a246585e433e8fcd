/*
 * Builds a serializable body for reading a task: params holds only the task and learner ids and
 * has no action key.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task

import java.io.Serializable
import java.util.HashMap

class GetTaskBody(task_id: String, learner_id: String): Serializable {
    internal var params: HashMap<String, Any> = HashMap()

    init {
        this.params["task_id"] = task_id
        this.params["learner_id"] = learner_id
    }
}
