package app.tether.ext

import app.tether.TetherApp
import app.tether.core.ext.EchoExtension
import app.tether.core.ext.TetherExtension

import com.ralvotec.relio.AndroidMmsBackend
import com.ralvotec.relio.ContactsAccess
import com.ralvotec.relio.LinkServer
import com.ralvotec.relio.RelioAudioTestExtension
import com.ralvotec.relio.RelioContactsExtension
import com.ralvotec.relio.RelioDeliveryExtension
import com.ralvotec.relio.RelioDiagExtension
import com.ralvotec.relio.RelioFiles
import com.ralvotec.relio.RelioFilesExtension
import com.ralvotec.relio.RelioLicenseExtension
import com.ralvotec.relio.RelioLinkExtension
import com.ralvotec.relio.RelioMmsExtension
import com.ralvotec.relio.RelioNetExtension
import com.ralvotec.relio.RelioPrefsExtension
import com.ralvotec.relio.RelioPush
import com.ralvotec.relio.RelioPushExtension
import com.ralvotec.relio.RelioRecordingsExtension
import com.ralvotec.relio.RelioRecords
import com.ralvotec.relio.RelioRecordsExtension
import com.ralvotec.relio.RelioSetupExtension
import com.ralvotec.relio.RelioSupportExtension

/** The extensions available on the phone; backends that fail to open are passed on as null. */
fun phoneExtensions(app: TetherApp): List<TetherExtension> = listOf(
    EchoExtension(),
    RelioLicenseExtension.forApp(app),
    RelioSetupExtension(app),
    RelioFilesExtension { runCatching { RelioFiles.openOne(app) }.getOrNull() },
    RelioPrefsExtension(app),
    RelioDiagExtension.forApp(app),
    RelioAudioTestExtension.forApp(app),
    RelioContactsExtension { ContactsAccess.current(app, app.prefs) },
    RelioSupportExtension.forApp(app),
    RelioNetExtension.forApp(app),
    RelioPushExtension { runCatching { RelioPush.backend(app) }.getOrNull() },
    RelioRecordsExtension { runCatching { RelioRecords.get(app) }.getOrNull() },
    RelioRecordingsExtension { runCatching { RelioRecords.get(app) }.getOrNull() },
    RelioMmsExtension(AndroidMmsBackend(app)),
    RelioDeliveryExtension.forApp(app),
    RelioLinkExtension { runCatching { LinkServer.get(app).status() }.getOrNull() },
)
