// Stand-in for the Flutter engine's DartExecutor: it only holds the messenger to Dart.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
