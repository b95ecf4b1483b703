package com.priteria.scanner

/**
 * Label template for a given media, exposed as a read-only list of its elements.
 */
class ReceivingTemplateDocument(
    val media: PrinterMedia,
    private val elements: List<ReceivingTemplateElement>,
) : AbstractList<ReceivingTemplateElement>() {
    /**
     * AbstractList derives iteration, equality and hashing from size and get.
     */
    override val size: Int get() = elements.size
    override fun get(index: Int) = elements[index]
}
