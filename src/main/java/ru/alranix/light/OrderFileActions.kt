/*
 * Turns files the user picks, gallery images, camera shots and shared intents into lists of
 * OrderFileDraft, and also opens a file in an outside app and decodes preview bitmaps. pick,
 * pickPhotos and takePhoto store one pending callback, and the matching activity-result handler
 * takes and clears it, so a second launch before a result replaces the first callback. All file
 * and decode work runs one job at a time, in order, on one background thread, and each result is
 * posted back on the UI thread. The launchers are registered in property initializers, so the
 * object must be built before the activity reaches STARTED.
 */
package ru.alranix.light

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import ru.alranix.light.data.OrderExtrasRepository
import ru.alranix.light.push.boundedBytes
import ru.alranix.light.shared.OrderFileDraft

class OrderFileActions(private val activity: FragmentActivity) {
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Only one request can be pending at a time, and the handler that receives the result clears it.
   */
  private var callback: ((Result<List<OrderFileDraft>>) -> Unit)? = null
  private var cameraFile: File? = null

  private val picker =
    activity.registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
      val done = callback
      callback = null
      // An empty selection, such as a cancelled picker, counts as success with an empty list, not
      // as a failure.
      done?.let { if (uris.isEmpty()) it(Result.success(emptyList())) else read(uris, it) }
    }

  private val photos =
    activity.registerForActivityResult(
      ActivityResultContracts.PickMultipleVisualMedia(10)
    ) { uris ->
      val done = callback
      callback = null
      done?.let { if (uris.isEmpty()) it(Result.success(emptyList())) else read(uris, it) }
    }

  private val camera =
    activity.registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
      val done = callback
      callback = null
      val file = cameraFile
      cameraFile = null
      // If no request is pending, the result is dropped and the temporary file is left alone.
      if (done == null || file == null) return@registerForActivityResult
      // When the camera did not save a photo, its directory is deleted and the caller gets an
      // empty success.
      if (!saved) {
        file.parentFile?.deleteRecursively()
        done(Result.success(emptyList()))
        return@registerForActivityResult
      }
      executor.execute {
        val result = runCatching { listOf(cameraPhoto(file)) }
        // The temporary camera directory is removed whether or not reading succeeded
        file.parentFile?.deleteRecursively()
        activity.runOnUiThread { done(result) }
      }
    }

  fun pick(done: (Result<List<OrderFileDraft>>) -> Unit) {
    callback = done
    picker.launch(arrayOf("*/*"))
  }

  fun pickPhotos(done: (Result<List<OrderFileDraft>>) -> Unit) {
    callback = done
    photos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
  }

  fun takePhoto(done: (Result<List<OrderFileDraft>>) -> Unit) {
    activity.runCatching {
      // Each shot gets its own random directory, so deleting parentFile later removes only this
      // photo.
      val directory = File(cacheDir, "order-media/camera-${UUID.randomUUID()}").also(File::mkdirs)
      val photo = File(directory, "photo.jpg")
      // This state is set before launching; if getUriForFile or launch throws, onFailure resets
      // it.
      cameraFile = photo
      callback = done
      camera.launch(
        FileProvider.getUriForFile(this, "$packageName.fileprovider", photo)
      )
    }.onFailure {
      callback = null
      cameraFile = null
      done(Result.failure(IllegalStateException("Не удалось открыть камеру", it)))
    }
  }

  private fun cameraPhoto(file: File): OrderFileDraft {
    // Size is checked before readBytes, so no empty or oversized file is loaded into memory.
    require(file.length() > 0) { "Камера не сохранила фото" }
    require(file.length() <= OrderExtrasRepository.MAX_FILE_BYTES) { "Фото больше 50 МБ" }
    val bytes = file.readBytes()
    BitmapFactory.Options().run {
      // Bounds-only decoding reads just the dimensions; a width or height of 0 means the bytes are
      // not a decodable image.
      inJustDecodeBounds = true
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size, this)
      require(outWidth > 0 && outHeight > 0) { "Камера сохранила повреждённое фото" }
    }
    // The time uses hyphens rather than colons, which some file systems reject in names.
    val name = "Фото ${SimpleDateFormat("dd.MM.yyyy HH-mm-ss", Locale.getDefault()).format(Date())}.jpg"
    return OrderFileDraft(
      UUID.randomUUID().toString(),
      name,
      "image/jpeg",
      bytes
    )
  }

  fun read(uris: List<Uri>, done: (Result<List<OrderFileDraft>>) -> Unit) {
    executor.execute {
      val result = runCatching {
        // The count is checked before distinct, so duplicate URIs still count toward the limit of
        // 10.
        require(uris.size <= 10) { "Выберите не больше 10 файлов за раз" }
        var total = 0L
        // The batch runs inside runCatching, so one bad URI fails the whole batch and no partial
        // list is returned.
        uris.distinct().map { uri ->
          require(uri.scheme == "content") {
            "Файл должен быть предоставлен приложением через доступ к содержимому"
          }
          // With no cursor, no row or a null name, the display name falls back to "Файл".
          val name =
            activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
              if (it.moveToFirst()) it.getString(0) else null
            } ?: "Файл"
          val bytes =
            activity.contentResolver.openInputStream(uri)?.use { boundedBytes(it, OrderExtrasRepository.MAX_FILE_BYTES) }
              ?: error("Нет доступа к файлу")
          require(bytes.isNotEmpty()) { "Файл пуст" }
          // The running total is checked after each file, so a batch stops as soon as its sum
          // passes MAX_PICK_BYTES.
          total += bytes.size
          require(total <= OrderExtrasRepository.MAX_PICK_BYTES) { "За раз можно добавить не больше 200 МБ" }
          OrderFileDraft(
            UUID.randomUUID().toString(),
            name,
            activity.contentResolver.getType(uri) ?: "application/octet-stream",
            bytes
          )
        }
      }
      activity.runOnUiThread { done(result) }
    }
  }

  /**
   * Returns false for intents that are not shares, leaving them to the caller; true means done
   * will be called.
   */
  fun incoming(intent: Intent, done: (Result<List<OrderFileDraft>>) -> Unit): Boolean {
    if (intent.action !in setOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)) return false
    val uris =
      if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
        intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
      } else {
        listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
      }
        .ifEmpty {
          intent.clipData?.let { clip ->
            (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
          }
            .orEmpty()
        }
    if (uris.isEmpty()) done(Result.failure(IllegalStateException("В сообщении нет файлов")))
    else read(uris, done)
    return true
  }

  fun decodePhoto(bytes: ByteArray, maxDimension: Int, done: (Result<ImageBitmap>) -> Unit) {
    // This shares the executor, so a preview decode waits behind any file read already queued.
    executor.execute {
      val result = runCatching { decodeOrderPhoto(bytes, maxDimension).asImageBitmap() }
      activity.runOnUiThread { done(result) }
    }
  }

  fun open(name: String, mime: String, bytes: ByteArray, done: (Result<Unit>) -> Unit) {
    executor.execute {
      val result = runCatching {
        val directory =
          File(activity.cacheDir, "order-media/${UUID.randomUUID()}").apply(File::mkdirs)
        // Strip path separators and control characters so the name stays inside the directory
        val safeName =
          name
            .filterNot { it.isISOControl() || it == '/' || it == '\\' }
            .take(160)
            .ifBlank { "file" }
            .takeUnless { it == "." || it == ".." }
            ?: "file"
        val file = File(directory, safeName).apply { writeBytes(bytes) }
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        Intent.createChooser(
          Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
          "Открыть файл"
        )
      }
      activity.runOnUiThread {
        // startActivity runs on the UI thread, and its exception, such as no app being able to
        // open the file, is returned as a failure.
        val outcome = result.fold(onSuccess = { runCatching { activity.startActivity(it) } }, onFailure = { Result.failure(it) })
        done(outcome)
      }
    }
  }
}

/** Декодирует фото, уменьшая его так, чтобы большая сторона была не больше [maxDimension]. */
internal fun decodeOrderPhoto(bytes: ByteArray, maxDimension: Int): android.graphics.Bitmap {
  val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
  BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
  require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Не удалось открыть фото" }
  var sample = 1
  // Halves until one more halving would drop below maxDimension; for a side of 4000 and a limit of
  // 1000, sample becomes 4 and gives 1000.
  while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDimension) sample *= 2
  val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    ?: error("Не удалось открыть фото")
  // The exact rescale follows; for a side of 3000 and a limit of 1000, sample 2 decodes 1500 and
  // scale 0.667 gives 1000.
  val scale = maxDimension.toFloat() / maxOf(bitmap.width, bitmap.height)
  if (scale >= 1f) return bitmap
  // maxOf(1, …) keeps each side at least one pixel for very thin images.
  return android.graphics.Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
}
