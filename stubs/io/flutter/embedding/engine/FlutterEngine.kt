// Stand-in for the Flutter engine: no Dart VM, only its executor's messenger.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
