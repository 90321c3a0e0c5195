// Stand-in for ML Kit's DownloadConditions: this machine has no network conditions to wait for.
package com.google.mlkit.common.model

class DownloadConditions private constructor() {
    /**
     * Unlike ML Kit's builder, this one has no requireWifi or other conditions to set.
     */
    class Builder {
        fun build() = DownloadConditions()
    }
}
