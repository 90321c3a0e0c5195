/*
 * Exposes name and UID read-only; ps and key are private and set only by the full constructor.
 */
package com.fenletec.toschit.mindmappingtool

class User() {
    private var ps: Long = 0
    var name: String = ""
        private set
    var UID: String = ""
        private set
    private var key: String = ""

    constructor(name: String, UID: String, ps: Long, key: String): this(){
        this.ps = ps
        this.key = key
        this.name = name
        this.UID = UID
    }
}
