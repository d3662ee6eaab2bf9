package unnamed;

/**
 * Transforms a document into another document.
 */
public interface Transformer {

	/**
	 * Input and result are both Document, so transformers can be chained.
	 */
	Document transform(Document document);
}
