// Stand-in for ML Kit's RemoteModel: a model that the model manager can keep on the device.
package com.google.mlkit.common.model

abstract class RemoteModel(val modelName: String)
