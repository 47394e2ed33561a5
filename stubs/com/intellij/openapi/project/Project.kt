// Stand-in for the host IDE's project (com.intellij.openapi.project): the code only passes it on.
package com.intellij.openapi.project

/**
 * Has no members; the IDE's Project also has a name and a base path.
 */
interface Project
