package com.obvotec.agylia.agylia.Data.Catalogue;

import com.obvotec.agylia.agylia.Data.Attachment;

import java.util.ArrayList;

/**
 * A task as tasks/GetTask answers it: the task, its comments, the attachments of its instructions
 * and the learner's evidence. A list the answer omits stays empty.
 */
public class TaskItem {

    private Task task;
    private ArrayList<TaskComment> comments = new ArrayList<>();
    private ArrayList<Attachment> attachments = new ArrayList<>();
    private ArrayList<Attachment> evidence = new ArrayList<>();

    public Task getTask() {
        return task;
    }

    public ArrayList<TaskComment> getComments() {
        return comments;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public ArrayList<Attachment> getEvidence() {
        return evidence;
    }

    /**
     * completionState is the learner's state, e.g. "NotAttempted", "PendingApproval" or
     * "Completed"; mode is "manual" or "approvalRequired".
     */
    public static class Task {
        public String id;
        public String title;
        public String long_description = "";
        public String completionState;
        public String mode;
        public String submission_text = "";
    }
}
