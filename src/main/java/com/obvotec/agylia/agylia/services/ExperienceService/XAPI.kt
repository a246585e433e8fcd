/*
 * Groups a statement's id, timestamp, actor, context, object and verb into private Expose-marked
 * fields; object is backquoted because it is a Kotlin keyword.
 */
package com.obvotec.agylia.agylia.services.ExperienceService

import com.google.gson.annotations.Expose

class XAPI(@field:Expose
           private val id: String, @field:Expose
           private val timestamp: String, @field:Expose
           private val actor: Actor, @field:Expose
           private val context: Context, @field:Expose
           private val `object`: Object, @field:Expose
           private val verb: Verb)
