package com.telvator.bfglib.zendesk

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import com.telvator.bfglib.bfgutils.bfgLog
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import zendesk.support.UploadProvider
import zendesk.support.UploadResponse

/**
 * A encapsulation of the Zendesk image attachment upload process
 *
 * @param parent The parent owner handles displaying a loading indicator over the UI while the attachments are uploaded
 * @param uploadProvider An object capable of uploading attachment files to Zendesk to retrieve an upload token
 * @param context Needed to create proxy temporary files
 */
class ZendeskImageAttachmentHandler(private val parent: LoadingIndicatorOwner, private val uploadProvider: UploadProvider, private val context: Context) {

    companion object {
        val TAG = ZendeskImageAttachmentHandler::class.java.simpleName
    }

    /**
     * Represents a single local image that we wish to upload to Zendesk.
     */
    class Attachment(val name: String, val uri: Uri) {
        /**
         * Stays null until the upload succeeds, so a null token marks a pending or failed upload.
         */
        var uploadToken: String? = null

        var tempFile: File? = null
    }

    // Filter the tokens for the cases where the upload failed and thus the upload token was never assigned
    val uploadTokens: List<String>
        get() = selectedImages.mapNotNull { it.uploadToken }

    var listener: AttachmentListener? = null
    val selectedImages = mutableListOf<Attachment>()
    /**
     * Counts down to zero for each batch. handleImageProcessed closes the loading indicator when
     * it reaches zero.
     */
    private var imagesLeftToUpload = 0

    /**
     * Called by the UI to inform the handler that it should free up any managed resources.
     *
     * Requests deletion of every uploaded attachment from Zendesk and clears the local selection.
     */
    fun clearAttachments() {
        // Collect the tokens for the attachments from the upload service and then forward the deletion request
        selectedImages.mapNotNull { it.uploadToken }.forEach { uploadProvider.deleteAttachment(it, null) }
        // Clear the list of attachments
        selectedImages.forEach { it.tempFile?.delete() }
        selectedImages.clear()
    }

    fun onImagesSelected(uris: List<Uri>) {
        if (uris.isEmpty()) return

        // 1. Convert all incoming URIs into our Attachment objects and add them to the list
        val newAttachments = uris.mapIndexed { index, uri ->
            val filename = getFileNameFromUri(uri) ?: "attachment_$index"
            Attachment(filename, uri)
        }
        selectedImages.addAll(newAttachments)

        // 2. Show the loading indicator before we start processing anything
        parent.showLoadingIndicator()

        // 3. Process all URIs off the main thread, then upload on the main thread.
        resolveAndUploadFiles()
    }

    private fun resolveAndUploadFiles() {
        // Track how many attachments still need to be processed
        imagesLeftToUpload = selectedImages.size

        val mainHandler = Handler(Looper.getMainLooper())
        // The thread works on a copy, as the UI may remove or clear attachments meanwhile.
        val attachments = selectedImages.toList()

        Thread {
            // Blocking work (file I/O) happens here on the background thread
            val resolvedAttachments = attachments.map { attachment ->
                val file = copyUriToTempFile(attachment.uri, attachment.name)
                attachment.tempFile?.delete()
                attachment.tempFile = file
                // When the resolver reports no type, the generic binary type is used.
                val mimeType = context.contentResolver.getType(attachment.uri) ?: "application/octet-stream"
                Triple(attachment, file, mimeType)
            }

            // Hand off to the main thread for each upload
            mainHandler.post {
                // Each attachment leads to exactly one handleImageProcessed call, either right
                // away or from its callback. This lets the counter reach zero.
                resolvedAttachments.forEach { (attachment, file, mimeType) ->
                    if (file != null && file.exists() && file.length() > 0) {
                        uploadProvider.uploadAttachment(attachment.name, file, mimeType, UploadCallback(this, attachment))
                    } else {
                        handleImageProcessed()
                    }
                }
            }
        }.start()
    }

    /**
     * Takes a content URI and copies its contents to a temporary file that can be
     * uploaded via Zendesk's SDK.
     *
     * @param uri The source URI (from your file picker).
     * @param filename The desired name for the new file.
     * @return A File object pointing to the copy, or null if an error occurs.
     */
    private fun copyUriToTempFile(uri: Uri, filename: String): File? {
        return try {
            // 1. Create the temporary file in your app's private cache directory
            val cacheDir = context.cacheDir.canonicalFile
            // Canonical paths collapse names such as "../x" or "a/b". The parent check then
            // rejects any name that would not land directly in the cache directory.
            val tempFile = File(cacheDir, "${UUID.randomUUID()}_$filename").canonicalFile
            if (tempFile.parentFile != cacheDir) {
                bfgLog.e(TAG, "Attachment name does not resolve to a file in the cache directory: $filename")
                return null
            }

            // 2. Open an input stream to read from the URI and an output stream to write to the new file
            val inputStream = context.contentResolver.openInputStream(uri)
            if (inputStream == null) {
                bfgLog.e(TAG, "Could not open input stream for URI: $uri")
                return null
            }

            // 3. Copy the data from the input to the output stream
            // Auto-closes the streams
            inputStream.use { input ->
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                }
            }

            // 4. Return the created file
            if (tempFile.exists() && tempFile.length() > 0) {
                tempFile
            } else {
                // An empty copy returns null, so the attachment is skipped instead of uploaded.
                null // File creation failed or is empty
            }
        } catch (e: Exception) {
            bfgLog.e(TAG, "Failed to copy URI to temp file for $filename: ${e.message}")
            null
        }
    }

    /**
     * Extracts the file name from a content URI.
     */
    private fun getFileNameFromUri(uri: Uri): String? {
        if (uri.scheme == "content") {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) {
                        return cursor.getString(nameIndex)
                    }
                }
            }
        }
        return uri.lastPathSegment
    }

    /**
     * Called for each image, whether it succeeds, fails, or is skipped.
     */
    @JvmSynthetic internal fun handleImageProcessed() {
        // Using <= 0 means extra calls still dismiss the indicator. The listener fires even if
        // every upload failed.
        imagesLeftToUpload--
        if (imagesLeftToUpload <= 0) {
            // All images have been processed, dismiss the loading indicator.
            parent.dismissLoadingIndicator()
            listener?.onAttachmentsAdded()
        }
    }

    /**
     * Called when the user manually removes an attachment preview from the UI.
     */
    fun removeAttachment(filename: String) {
        // Only the first attachment with this name is removed. Its uploaded token is not deleted
        // from Zendesk, and the pending count is unchanged.
        selectedImages.find { it.name == filename }?.let {
            it.tempFile?.delete()
            selectedImages.remove(it)
        }
    }

    /**
     * Keeps the handler and attachment reachable until Zendesk calls back.
     */
    private class UploadCallback(private val handler: ZendeskImageAttachmentHandler, private val attachment: Attachment): ZendeskCallback<UploadResponse>() {

        override fun onSuccess(result: UploadResponse) {
            // The upload was successful, so we can finally assign the token.
            attachment.uploadToken = result.token
            handler.handleImageProcessed()
        }

        /**
         * The attachment stays selected with a null token, so uploadTokens leaves it out and
         * clearAttachments deletes nothing for it.
         */
        override fun onError(error: ErrorResponse) {
            // The upload failed. Log the error and call the processing handler.
            // We do NOT assign a token and we deliberately do NOT remove the
            // attachment from the list.
            handler.run {
                bfgLog.e(TAG, "Failed to upload image: ${attachment.name}. Error: ${error.reason}")
                handleImageProcessed()
            }
        }
    }
}
