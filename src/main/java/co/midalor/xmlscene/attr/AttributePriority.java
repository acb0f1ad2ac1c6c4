package co.midalor.xmlscene.attr;

/**
 * From last applied to first applied. Attributes without a priority count as Normal.
 */
public enum AttributePriority {
    Low, Normal, High, Urgent
}
