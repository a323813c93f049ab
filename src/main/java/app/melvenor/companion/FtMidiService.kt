package app.melvenor.companion

import android.media.midi.MidiDeviceService
import android.media.midi.MidiDeviceStatus
import android.media.midi.MidiReceiver

// Service MIDI virtuel : l'appli expose un port d'entrée et un port de sortie.
//   • input port 0 : octets bruts MIDI reçus → transmis à onIncoming
//   • output port 0 : octets envoyés vers l'extérieur via send()
class FtMidiService : MidiDeviceService() {

  override fun onCreate() { super.onCreate(); instance = this }
  override fun onDestroy() { instance = null; super.onDestroy() }

  override fun onGetInputPortReceivers(): Array<MidiReceiver> = arrayOf(
    object : MidiReceiver() {
      override fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
        // Hands the listener an array of exactly count bytes that it can keep after onSend
        // returns.
        onIncoming?.invoke(msg.copyOfRange(offset, offset + count))
      }
    }
  )

  override fun onDeviceStatusChanged(status: MidiDeviceStatus) {
    // Un client s'est-il connecté à notre port de sortie ?
    connectedOut = status.getOutputPortOpenCount(0) > 0
  }

  companion object {
    // Rappel pour les octets reçus sur le port d'entrée.
    @Volatile var onIncoming: ((ByteArray) -> Unit)? = null
    @Volatile var connectedOut: Boolean = false
    @Volatile var instance: FtMidiService? = null

    fun send(bytes: ByteArray) {
      val s = instance ?: return
      // Does nothing while no service instance exists. Send errors are dropped, and no timestamp
      // is passed.
      try { s.outputPortReceivers[0].send(bytes, 0, bytes.size) } catch (_: Exception) {}
    }
  }
}
