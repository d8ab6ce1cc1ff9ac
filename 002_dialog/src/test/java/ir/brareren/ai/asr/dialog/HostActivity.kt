package ir.brareren.ai.asr.dialog

import androidx.appcompat.app.AppCompatActivity

/** The tests' host app; its theme comes from src/test/AndroidManifest.xml. */
class HostActivity : AppCompatActivity()
