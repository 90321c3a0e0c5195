/*
 * Serializable record of a brainstorm entry: its title, its own id and a parent id.
 */
package com.fenletec.toschit.mindmappingtool

import java.io.Serializable

data class BrainstormFiled(var title: String, var parentId: Int, var id: Int) : Serializable {

}
