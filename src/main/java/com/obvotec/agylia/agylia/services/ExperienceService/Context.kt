package com.obvotec.agylia.agylia.services.ExperienceService

import com.google.gson.annotations.Expose

/**
 * Mirrors the context block that sendExperienced writes by hand: the platform sending the
 * statement.
 */
class Context(@field:Expose
              val platform: String)
