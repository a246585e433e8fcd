/*
 * Takes all its behaviour from FileProvider and adds no members.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider()
