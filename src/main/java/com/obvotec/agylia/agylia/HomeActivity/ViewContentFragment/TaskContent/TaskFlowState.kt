/*
 * Groups three enums naming a task's progress states, the transitions between them and whether
 * approval is required.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskContent

class TaskFlowState {

    enum class state {
        unsupported,
        notAttempted,
        attempted,
        complete,
        pendingApproval,
        rejected
    }

    enum class Transition {
        save,
        submit,
        cancel
    }

    enum class Mode {
        manual,
        approvalRequired
    }
}
