package com.telvator.bfglib.zendesk;

/**
 * Told when a batch of selected attachments has been processed.
 */
public interface AttachmentListener {
    void onAttachmentsAdded();
}
