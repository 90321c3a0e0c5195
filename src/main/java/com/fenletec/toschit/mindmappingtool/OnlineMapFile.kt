/*
 * Holds a map for online storage: fields, design, FAB position, background colour, MAIndex-indexed
 * additional data, overlays and metadata. The full constructor stores them and, when given an
 * encryption cipher, encrypts the text in place. getEncryptedVersion builds such an encrypted
 * copy, and the getters unwrap fields that the no-arg constructor leaves null.
 */
package com.fenletec.toschit.mindmappingtool

import javax.crypto.Cipher

class OnlineMapFile(){
    /**
     * True when either cipher reached the constructor, or after markMapAsEncrypted, even if the
     * text is still plain.
     */
    var isMapEncrypted: Boolean = false
        private set
    var isDataEncrypted: Boolean = false
        private set
    private var fabPosition: FabPosition? = null
    private var mapFieldDesign: MapFieldDesign? = null
    private var startMap: MutableList<FieldData>? = null
    private var backgroundColorInt: Int? = null
    var additional: MutableList<Any?> = mutableListOf()
        private set
    var overlayMaps: MutableList<OverlayMap> = mutableListOf()
        private set
    var lastReplacementTime: Long = 0
        private set
    var preferStorage: Int = 0
        private set
    var mapName: String = ""
        private set
    private var invitationLink: String = ""

    constructor(fabPosition: FabPosition, mapFieldDesign: MapFieldDesign, startMap: MutableList<FieldData>, backgroundColorInt: Int, additional: MutableList<Any?>, overlayMaps: MutableList<OverlayMap>, replacementTime: Long, preferStorage: Int, mapName: String, cipherD: Cipher?, encryptWhileCreateThis: Cipher? = null): this(){
        isMapEncrypted = (cipherD != null) || (encryptWhileCreateThis != null)
        isDataEncrypted = (encryptWhileCreateThis != null)
        this.fabPosition = fabPosition
        this.mapFieldDesign = mapFieldDesign
        this.startMap = startMap
        this.backgroundColorInt = backgroundColorInt
        this.additional = additional
        this.overlayMaps = overlayMaps
        this.lastReplacementTime = replacementTime
        this.preferStorage = preferStorage
        this.mapName = mapName

        // A list ending just before the preview slot gets an empty byte array appended. A list
        // that already reaches that slot has the entry replaced by 1L. Shorter lists stay
        // unchanged.
        if(this.additional.lastIndex == MAIndex.PreviewImage.index - 1){ this.additional.add(byteArrayOf()) }
        else if(this.additional.lastIndex >= MAIndex.PreviewImage.index){ this.additional[MAIndex.PreviewImage.index] = 1L }

        // Encrypts in place, changing the passed FieldData objects and lists, so callers that want
        // to keep plain text must pass copies. The LineText, IndependentConnections and Legend
        // entries must exist with these types or this throws. PublicLink is touched only if
        // present.
        if(encryptWhileCreateThis != null){
            for(fieldData in startMap){
                fieldData.title = fieldData.title.encryptedBy(encryptWhileCreateThis)
                fieldData.additional[FDAIndex.LineText.index] = (fieldData.additional[FDAIndex.LineText.index] as String).encryptedBy(encryptWhileCreateThis)
            }

            this.mapName = this.mapName.encryptedBy(encryptWhileCreateThis)

            for(connection in (this.additional[MAIndex.IndependentConnections.index] as AllIC).iCList){
                connection.text = connection.text.encryptedBy(encryptWhileCreateThis)
            }

            if(this.additional.size > MAIndex.PublicLink.index){
                this.additional[MAIndex.PublicLink.index] = (this.additional[MAIndex.PublicLink.index] as String).encryptedBy(encryptWhileCreateThis)
            }

            invitationLink = invitationLink.encryptedBy(encryptWhileCreateThis)

            additional[MAIndex.Legend.index] = (additional[MAIndex.Legend.index] as String).encryptedBy(encryptWhileCreateThis)
        }
    }

    /**
     * Sets only the map flag; isDataEncrypted stays as it is, so getEncryptedVersion will still
     * encrypt.
     */
    fun markMapAsEncrypted(){
        this.isMapEncrypted = true
    }

    /**
     * Returns this when the data is already encrypted. Otherwise it builds a new instance with
     * copied additional and fields and encrypted text, leaving this one as it is.
     */
    fun getEncryptedVersion(cipherE: Cipher): OnlineMapFile{

        return if(this.isDataEncrypted){
            this
        }
        else{
            // cipherD is null, so both flags follow cipherE; overlayMaps is the same list, not a
            // copy.
            OnlineMapFile(this.fabPosition!!, this.mapFieldDesign!!, this.startMap!!.map { it.copy(additional = it.additional.toMutableList()) }.toMutableList(), this.backgroundColorInt!!, copyAdditional(this.additional), this.overlayMaps, this.lastReplacementTime, this.preferStorage, this.mapName, null, cipherE)
        }
    }

    /**
     * Throws NullPointerException while the field is null, as after the no-arg constructor; the
     * getters below behave the same way.
     */
    fun getFabPosition(): FabPosition{
        return fabPosition!!
    }

    fun getMapFieldDesign(): MapFieldDesign{
        return mapFieldDesign!!
    }

    fun getStartMap(): MutableList<FieldData>{
        return startMap!!
    }

    fun getBackgroundColorInt(): Int{
        return backgroundColorInt!!
    }
}
