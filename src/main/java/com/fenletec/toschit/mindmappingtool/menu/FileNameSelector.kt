/*
 * Stateless function object mapping a TempDownloadInfo to its fileName as a CharSequence.
 */
package com.fenletec.toschit.mindmappingtool.menu

import com.fenletec.toschit.mindmappingtool.TempDownloadInfo

object FileNameSelector : (TempDownloadInfo) -> CharSequence {
    override fun invoke(it: TempDownloadInfo): CharSequence {
        return it.fileName
    }

}
