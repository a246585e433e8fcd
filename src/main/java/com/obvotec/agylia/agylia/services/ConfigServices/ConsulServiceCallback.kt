/*
 * Listener with one method per Consul lookup result: services, theme, config, scope and task
 * service. It declares no failure method, so errors are not reported through it.
 */
package com.obvotec.agylia.agylia.services.ConfigServices

import com.obvotec.agylia.agylia.Data.Application.ApplicationConfig
import com.obvotec.agylia.agylia.Data.Application.ApplicationScope
import com.obvotec.agylia.agylia.Data.Application.ApplicationService
import com.obvotec.agylia.agylia.Data.Application.ApplicationTheme
import com.obvotec.agylia.agylia.Data.TaskService

interface ConsulServiceCallback {
    fun fetchedService(services: List<ApplicationService>)
    fun fetchedTheme(theme: ApplicationTheme)
    fun fetchedConfig(config: ApplicationConfig)
    fun fetchedScope(scope: ApplicationScope)
    fun fetchedTaskService(service: TaskService)
}
