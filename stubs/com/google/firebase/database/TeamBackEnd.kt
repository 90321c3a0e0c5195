// Part of the stand-in for Firebase Realtime Database: the back end's part of team maps, which no
// client writes. It keeps MembersInTeamMap/<id> at the number of members in TmAl/<id>, and answers
// a join request (a "9..." text the joining user writes to TmAl/<id>/<uid>, ending in the security
// key of the link): when the key is the one AccessLinks/IdToLink/<id> holds, the answer is
// "0 <map key> <iv>" as the link made here (links.json) carries them, after which the entry holds
// the link's access level and the map is in the user's LinkedTeamMaps with the owner's name;
// otherwise the request is removed. A member the owner adds (a TeamMaps/<id>/Users/<uid> document
// with the map's name encrypted for them) gets the map in LinkedTeamMaps with the owner's name; a
// member document removed (leaving, or removed by an admin) takes the map out of LinkedTeamMaps
// and TmAl.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.firebase.BackendFolder
import com.google.firebase.BackendJson
import com.google.firebase.firestore.LocalDocuments

/**
 * Its writes happen inside the writer's own call or in later main-thread posts, where a server
 * function would run apart from the client.
 */
internal object TeamBackEnd {
    private val mainThread by lazy { Handler(Looper.getMainLooper()) }

    /** Called by LocalTree after each write at [path]. */
    fun afterWrite(tree: LocalTree, path: List<String>, node: Any?) {
        if (path.size < 2 || path[0] != "TmAl") return
        val id = path[1]
        val members = (tree.read(listOf("TmAl", id)) as? Map<*, *>)?.values?.count { it is Long } ?: 0
        if (tree.read(listOf("MembersInTeamMap", id)) != members.toLong()) tree.write(listOf("MembersInTeamMap", id), members.toLong())
        // answered once the writer's own write is done
        if (path.size == 3 && node is String && node.startsWith("9")) mainThread.post { answer(tree, path, node) }
    }

    /** Called by the Firestore stand-in after each write of the document at [path] ([fields] null: removed). */
    fun afterDocumentWrite(path: String, fields: Map<String, Any?>?) {
        val parts = path.split('/')
        if (parts.size != 4 || parts[0] != "TeamMaps" || parts[2] != "Users") return
        val (_, id, _, uid) = parts
        val tree = FirebaseDatabase.getInstance().tree
        val linked = listOf("Users", uid, "LinkedTeamMaps", id)
        if (fields == null) {
            tree.write(linked, null)
            tree.write(listOf("TmAl", id, uid), null)
            return
        }
        val owner = id.substringAfter('@')
        val name = fields["encryptedMapName"] as? String ?: return
        if (uid == owner || tree.read(linked) != null) return
        tree.write(linked + "map", name)
        writeOwnerName(tree, linked, owner)
    }

    /** The name of the map's [owner] (its Users document), as [linked] entries show it. */
    private fun writeOwnerName(tree: LocalTree, linked: List<String>, owner: String) {
        LocalDocuments.collection("Users").firstOrNull { it.second["uid"] == owner }?.let { tree.write(linked + "user", it.second["name"] as String) }
    }

    private fun answer(tree: LocalTree, path: List<String>, request: String) {
        if (tree.read(path) != request) return
        val (_, id, uid) = path
        val parts = request.split(' ')
        val securityKey = parts.last()
        val link = (BackendJson.read(BackendFolder.file("links.json")) as? Map<*, *>)?.values
            ?.map { it.toString().substringAfter("param=", "") }?.firstOrNull { it.startsWith(securityKey) && it.endsWith(id) }
        if (link == null || securityKey != tree.read(listOf("AccessLinks", "IdToLink", id, "key"))) {
            tree.write(path, null)
            return
        }
        val linked = listOf("Users", uid, "LinkedTeamMaps", id)
        tree.write(linked + "map", parts[parts.size - 2])
        writeOwnerName(tree, linked, id.substringAfter('@'))
        tree.write(path, "0 ${link.substring(8, 51)}= ${link.substring(51, 73)}==")
        val level = (tree.read(listOf("AccessLinks", "IdToLink", id, "level")) as String).toLong()
        mainThread.post { tree.write(path, level) }
    }
}
