package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import java.util.ArrayList;

public class DataManager {

	public boolean busy = false;

	public final JobQueue lock = new JobQueue();

	public boolean closed = false;

	/**Task (asincrono e sequenziale) che ottiene dal database tutte le shapes figlie di una entità <br>
	 * e le raccoglie in una SurveyEntity.
	 */
	public class ShapesOfEntityTask extends AsyncTask<Entity, Void, Entity>{
		public long id;
		public String tag = null;
		/**entità con le shape caricate*/
		public SurveyEntity noll = null;

		/**costruttore del task
		 * @param entityId
		 * ID dell'entità di cui ricercare le Shape
		 * @param tag
		 * tag arbitrario di identificazione del caricamento, usato nei messaggi di log*/
		public ShapesOfEntityTask(long entityId, String tag){
			id = entityId;
			this.tag = tag;
		}

		@Override
		public Entity doInBackground(Entity... params) {
			Entity entity = params[0];
			if(entity==null){
				Log.e("MobileTopographerGIS", "DataManager getShapesOfEntity_AT doInBackground(): {"+tag+"} Cannot get the shapes of a null entity. ABORTED!");
				return null;
			}
			// The wrapper is created before loading, so the callback receives it even if the shape
			// list is empty. When the input is null, noll stays null and the callback gets null
			// for both.
			noll = new SurveyEntity(entity, new ArrayList<>(), -1, -1, -1, -1, false);
			noll.setShapes(DbQueries.loadShapesOfEntity(getDatabase(DataManager.this), entity.getId()));
			return entity;
		}

		@Override
		public void onPostExecute(Entity entity){
			super.onPostExecute(entity);
			// This runs on the UI thread after doInBackground. A null entity tells the callback
			// that the load was aborted. AsyncTask makes noll, written in the background, visible
			// here.
			onShapesOfEntityLoaded(DataManager.this, id, entity, noll, tag);
		}
	}

	/**Task (asincrono e sequenziale) che ottiene dal database tutti i points figli di una shape <br>
	 * e li raccoglie in un PointGroupItem.
	 */
	public class PointsOfShapeTask extends AsyncTask<Shape, Void, Shape>{
		public long id;
		public String tag = null;
		/**shape con i punti caricati*/
		public PointGroupItem noll = null;

		/**costruttore del task
		 * @param shapeId
		 * ID della shape di cui ricercare i Point
		 * @param tag
		 * tag arbitrario di identificazione del caricamento, usato nei messaggi di log*/
		public PointsOfShapeTask(long shapeId, String tag){
			id = shapeId;
			this.tag = tag;
		}

		@Override
		public Shape doInBackground(Shape... params) {
			Shape shape = params[0];
			if(shape==null){
				Log.e("MobileTopographerGIS", "DataManager getPointsOfShape_AT doInBackground(): {"+tag+"} Cannot get the points of a null shape. ABORTED!");
				return null;
			}
			// The wrapper is created before loading, so the callback receives it even if the point
			// list is empty. When the input is null, noll stays null and the callback gets null
			// for both.
			noll = new PointGroupItem(shape, new ArrayList<>(), -1, -1, false);
			noll.setPoints(DbQueries.loadPointsOfShape(getDatabase(DataManager.this), shape.getId()));
			return shape;
		}

		@Override
		public void onPostExecute(Shape shape){
			super.onPostExecute(shape);
			// A null shape tells the callback that the load was aborted. noll is then null as
			// well.
			onPointsOfShapeLoaded(DataManager.this, id, shape, noll, tag);
		}
	}

	/**Task (asincrono e sequenziale) che conta dal database le istanze di un record
	 */
	public class CountInstancesTask extends AsyncTask<Feature, Void, Feature>{
		public long instanceId;
		public String tag = null;
		/**numero di istanze trovate*/
		public long count;
		public Feature survey = null;

		/**costruttore del task
		 * @param recordInstanceId
		 * ID dell'istanza del record
		 * @param survey
		 * il survey a cui associare la richiesta e il risultato
		 * @param tag
		 * tag arbitrario di identificazione del caricamento, usato nei messaggi di log*/
		public CountInstancesTask(long recordInstanceId, Feature survey, String tag){
			instanceId = recordInstanceId;
			this.survey=survey;
			this.tag = tag;
		}

		@Override
		public Feature doInBackground(Feature... params) {
			Feature feature = params[0];
			if(feature==null){
				Log.e("MobileTopographerGIS", "DataManager countInstances_AT doInBackground(): {"+tag+"} Cannot get the instances of a null record. ABORTED!");
				return null;
			}
			// count keeps its default of 0 when the feature is null, so the callback must check
			// the record rather than the count.
			count = DbQueries.countReferences(getDatabase(DataManager.this), feature.getRecordType(), feature.getId());
			return feature;
		}

		@Override
		public void onPostExecute(Feature record){
			super.onPostExecute(record);
			// survey is not used by the query and is only passed back to the callback along with
			// the result.
			onInstancesCounted(DataManager.this, instanceId, survey, record, count, tag);
		}
	}

	/** Task asincrono e sequenziale che aggiorna i valori di una entità e, se presente, il suo stile nel survey<br>
	 * e marca come modificati i survey che la contengono*/
	public class UpdateEntityTask extends AsyncTask<Entity, Void, Entity>{
		/**recordId dell'entità da aggiornare*/
		public long entityId;
		/** Contesto per cui effettuare la operazione*/
		public Context ctx = null;
		/**survey proprietario della entity*/
		public SurveyUnit survey = null;
		/**collegamento survey-entità con lo stile da applicare*/
		public Attribute surveyEntityLink = null;
		/**etichetta da usare nello output di log per ricordare lo scopo dell'aggiornamento*/
		public String label = null;

		/**costruttore dati di input
		 * @param entityId
		 * recordId dell'entità da aggiornare
		 * @param ctx
		 * il contesto per cui effettuare la operazione
		 * @param survey
		 * survey proprietario della entity
		 * @param surveyEntityLink
		 * collegamento survey-entità con lo stile da applicare, può essere null
		 * @param label
		 * etichetta per i log
		 * */
		public UpdateEntityTask(long entityId, Context ctx, SurveyUnit survey, Attribute surveyEntityLink, String label){
			this.entityId = entityId;
			this.ctx = ctx;
			this.survey = survey;
			this.surveyEntityLink = surveyEntityLink;
			this.label = label;
		}

		@Override
		public Entity doInBackground(Entity... params) {
			Entity entityRecord = params[0];

			// The precheck runs outside the transaction. A failure here leaves no transaction open
			// and writes nothing.
			if(!DbQueries.updateEntityPreCheck(getDatabase(DataManager.this), entityRecord, surveyEntityLink)){
				Log.e("MobileTopographerGIS", "DataManager updateEntity_AT doInBackground(): {"+label+"} Entity didn't pass preCheck. Update ABORTED!");
				return null;
			}

			// The transaction is opened only after the precheck, so that early return needs no
			// endTransaction. Every later failure calls endTransaction without
			// setTransactionSuccessful, which on Android's SQLite rolls back every write of this
			// task.
			getDatabase(DataManager.this).beginTransaction();

			Entity oldEntityRecord = DbQueries.loadEntityById(getDatabase(DataManager.this),entityRecord.getId());
			// A missing row is reported by an id of -1, not by null. The old record is used only
			// for this existence check.
			if(oldEntityRecord.getId()==-1L){
				Log.e("MobileTopographerGIS", "DataManager updateEntity_AT.doInBackground(): {"+label+"} Unable to find current record instance of the entity!");
				getDatabase(DataManager.this).endTransaction();
				return null;
			}
			if(!DbQueries.updateEntityRecord2(getDatabase(DataManager.this),entityRecord)){
				Log.e("MobileTopographerGIS", "DataManager updateEntity_AT.doInBackground(): {"+label+"} Error updating entity record!");
				getDatabase(DataManager.this).endTransaction();
				return null;
			}

			// senza collegamento non c'è stile da aggiornare
			if(surveyEntityLink!=null && !DbQueries.updateSurveyEntityStyle(getDatabase(DataManager.this), survey.getId(), entityRecord.getId(),surveyEntityLink.getStyleColor(),surveyEntityLink.getStyleWidth(),surveyEntityLink.getStyleMode(),surveyEntityLink.getStyleAlpha())){
				Log.e("MobileTopographerGIS", "DataManager updateEntity_AT.doInBackground(): {"+label+"} Cannot update entity into survey!");
				getDatabase(DataManager.this).endTransaction();
				return null;
			}

			// aggiorno il campo modified dei survey d'appartenenza
			ArrayList<SurveyUnit> surveys = DbQueries.loadSurveysOfEntity(getDatabase(DataManager.this), entityRecord.getId());
			if(surveys!=null){
				// Each survey gets its own currentTimeMillis, so stamps across surveys can differ
				// by a few milliseconds. A null list skips the step, and one failure rolls back
				// the whole update.
				for(SurveyUnit sur : surveys) if(!DbQueries.setSurveyModified(getDatabase(DataManager.this), sur, System.currentTimeMillis())){
					Log.e("MobileTopographerGIS", "DataManager updateEntity_AT.doInBackground(): {"+label+"} Cannot update modified field of the survey!!");
					getDatabase(DataManager.this).endTransaction();
					return null;
				}
			}

			// Commit happens only because setTransactionSuccessful precedes endTransaction. Any
			// return before this line discards the writes.
			getDatabase(DataManager.this).setTransactionSuccessful();
			getDatabase(DataManager.this).endTransaction();

			return entityRecord;
		}

		@Override
		public void onPostExecute(Entity busObj){
			super.onPostExecute(busObj);
			// A null busObj means the precheck failed, the entity was not found or the transaction
			// was rolled back. entityId still identifies the request.
			onEntityUpdated(DataManager.this, entityId, busObj, surveyEntityLink, label);
		}
	}

	/** Task asincrono e sequenziale che aggiorna i valori di una shape e, se presente, la sua posizione nella entity<br>
	 * e marca come modificati i survey che la contengono
	*/
	public class UpdateShapeTask extends AsyncTask<Shape, Void, Shape>{

		/**recordId della shape da aggiornare*/
		public long shapeId;
		public Context ctx = null;
		/**entity proprietaria della shape*/
		public Entity uentity = null;
		/**collegamento entità-shape con la nuova posizione*/
		public PlacedEntity entityShapeLink = null;
		/**etichetta da usare nello output di log per ricordare lo scopo dell'aggiornamento*/
		public String label = null;

		/**costruttore dati di input
		 * @param shapeId
		 * recordId della shape da aggiornare
		 * @param ctx
		 * il contesto per cui effettuare la operazione
		 * @param entity
		 * entity proprietaria della shape
		 * @param entityShapeLink
		 * collegamento entità-shape con la nuova posizione, può essere null
		 * @param label
		 * etichetta per i log
		 * */
		public UpdateShapeTask(long shapeId, Context ctx, Entity entity, PlacedEntity entityShapeLink, String label){
			this.shapeId = shapeId;
			this.ctx = ctx;
			uentity = entity;
			this.entityShapeLink = entityShapeLink;
			this.label = label;
		}

		@Override
		public Shape doInBackground(Shape... params) {
			Shape shapeRecord = params[0];

			// The precheck runs outside the transaction, so this return needs no endTransaction.
			if(!DbQueries.updateShapePreCheck(getDatabase(DataManager.this), shapeRecord, entityShapeLink)){
				Log.e("MobileTopographerGIS", "DataManager updateShape_AT doInBackground(): {"+label+"} Shape didn't pass preCheck. Update ABORTED!");
				return null;
			}

			getDatabase(DataManager.this).beginTransaction();

			Shape oldShapeRecord = DbQueries.loadShapeById(getDatabase(DataManager.this), shapeRecord.getId());
			if(oldShapeRecord.getId()==-1L){
				Log.e("MobileTopographerGIS", "DataManager updateShape_AT.doInBackground(): {"+label+"} Unable to find current record instance of the shape!");
				getDatabase(DataManager.this).endTransaction();
				return null;
			}
			if(!DbQueries.updateShapeRecord2(getDatabase(DataManager.this), shapeRecord)){
				Log.e("MobileTopographerGIS", "DataManager updateShape_AT.doInBackground(): {"+label+"} Error updating shape record!");
				getDatabase(DataManager.this).endTransaction();
				return null;
			}

			// senza collegamento la shape resta dov'è
			if(entityShapeLink!=null){
				// oldPosition is read while the link still exists, because the next step deletes
				// it.
				int oldPosition = DbQueries.getShapePositionInEntity(getDatabase(DataManager.this), shapeRecord, uentity);
				if(!DbQueries.removeEntityShapeLink(getDatabase(DataManager.this), uentity, shapeRecord) ){
					Log.e("MobileTopographerGIS", "DataManager updateShape_AT.doInBackground(): {"+label+"} Cannot move shape into entity!");
					getDatabase(DataManager.this).endTransaction();
					return null;
				}
				// The gap at oldPosition is closed (delta -1) before a slot is opened at the
				// target (delta +1). The target position is therefore counted in the order that no
				// longer contains the shape. For example, when moving from 1 to 3, the shift at 1
				// runs first, then the shift at 3, then the insert at 3.
				if(!DbQueries.shiftEntityShapePositions(getDatabase(DataManager.this), uentity, oldPosition, -1, -1)){
					Log.e("MobileTopographerGIS", "DataManager updateShape_AT.doInBackground(): {"+label+"} Cannot move shape into entity!");
					getDatabase(DataManager.this).endTransaction();
					return null;
				}
				if(!DbQueries.shiftEntityShapePositions(getDatabase(DataManager.this), uentity, entityShapeLink.getPosition(), -1, 1)){
					Log.e("MobileTopographerGIS", "DataManager updateShape_AT.doInBackground(): {"+label+"} Cannot move shape into entity!");
					getDatabase(DataManager.this).endTransaction();
					return null;
				}
				// The new link gets id -1L, and a -1L return from the insert is treated as
				// failure.
				if(DbQueries.insertEntityShapeLink(getDatabase(DataManager.this), new PlacedEntity(-1L, uentity, shapeRecord,entityShapeLink.getPosition(), entityShapeLink.getContainer()))==-1L){
					Log.e("MobileTopographerGIS", "DataManager updateShape_AT.doInBackground(): {"+label+"} Cannot move shape into entity!");
					getDatabase(DataManager.this).endTransaction();
					return null;
				}
			}

			// aggiorno il campo modified dei survey d'appartenenza
			ArrayList<SurveyUnit> surveys = DbQueries.loadSurveysForShape(getDatabase(DataManager.this), shapeRecord.getId());
			if(surveys!=null){
				for(SurveyUnit sur : surveys) if(!DbQueries.setSurveyModified(getDatabase(DataManager.this), sur, System.currentTimeMillis())){
					Log.e("MobileTopographerGIS", "DataManager updateShape_AT.doInBackground(): {"+label+"} Cannot update modified field of the survey!!");
					getDatabase(DataManager.this).endTransaction();
					return null;
				}
			}

			getDatabase(DataManager.this).setTransactionSuccessful();
			getDatabase(DataManager.this).endTransaction();

			return shapeRecord;
		}

		@Override
		public void onPostExecute(Shape shape){
			super.onPostExecute(shape);
			// A null shape means the update was aborted and nothing was committed. shapeId still
			// identifies the request.
			onShapeUpdated(DataManager.this, shapeId, shape, entityShapeLink, label);
		}
	}

	/** Task asincrono e sequenziale che aggiorna i valori di un punto, la sua immagine e, se presente, la sua posizione nella shape<br>
	 * e marca come modificati i survey che lo contengono
	 */
	public class UpdatePointTask extends AsyncTask<Point2, Void, Point2>{

		/**recordId del punto da aggiornare*/
		public long pointId;
		/**contesto per cui effettuare la operazione*/
		public Context ctx = null;
		public Shape ushape = null;
		/**collegamento shape-punto con la nuova posizione*/
		public ShapePointLink shapePointLink = null;
		/**etichetta da usare nello output di log per ricordare lo scopo dell'aggiornamento*/
		public String label = null;

		/**costruttore dati di input
		 * @param pointId
		 * recordId del punto da aggiornare
		 * @param ctx
		 * il contesto per cui effettuare la operazione
		 * @param shape
		 * shape proprietaria del punto
		 * @param shapePointLink
		 * collegamento shape-punto con la nuova posizione, può essere null
		 * @param label
		 * etichetta per i log
		 * */
		public UpdatePointTask(long pointId, Context ctx, Shape shape, ShapePointLink shapePointLink, String label){
			this.pointId = pointId;
			this.ctx = ctx;
			ushape = shape;
			this.shapePointLink = shapePointLink;
			this.label = label;
		}

		@Override
		public Point2 doInBackground(Point2... params) {
			Point2 pointRecord = params[0];

			// The precheck runs outside the transaction and before any file operation is queued.
			if(!DbQueries.updatePointPreCheck(getDatabase(DataManager.this), pointRecord, shapePointLink)){
				Log.e("MobileTopographerGIS", "DataManager updatePoint_AT doInBackground(): {"+label+"} Point didn't pass preCheck. Update ABORTED!");
				return null;
			}

			getDatabase(DataManager.this).beginTransaction();
			// operazioni sui file da annullare in caso di errore
			ArrayList imageQueue = new ArrayList<>();

			Point2 oldPointRecord = DbQueries.loadPointById(getDatabase(DataManager.this),pointRecord.getId());
			if(oldPointRecord.getId()==-1L){
				Log.e("MobileTopographerGIS", "DataManager updatePoint_AT.doInBackground(): {"+label+"} Unable to find current record instance of the point!");
				getDatabase(DataManager.this).endTransaction();
				return null;
			}
			// On every failure from here on, applyFileOperations(imageQueue) runs before
			// endTransaction, so the queued file changes are handled along with the database
			// rollback. On success the queue is simply dropped. The not-found return above skips
			// it because the queue is still empty.
			if(!DbQueries.storePictureOfPoint2(ctx, getDatabase(DataManager.this), imageQueue, pointRecord)){
				Log.e("MobileTopographerGIS", "DataManager updatePoint_AT doInBackground(): {"+label+"} Error storing the new picture file of point!");
				DbQueries.applyFileOperations(imageQueue);
				getDatabase(DataManager.this).endTransaction();
				return null;
			}
			if(!DbQueries.updatePointRecord2(getDatabase(DataManager.this),pointRecord)){
				Log.e("MobileTopographerGIS", "DataManager updatePoint_AT.doInBackground(): {"+label+"} Error updating point record!");
				DbQueries.applyFileOperations(imageQueue);
				getDatabase(DataManager.this).endTransaction();
				return null;
			}

			// senza collegamento il punto resta dov'è
			if(shapePointLink!=null){
				int oldPosition = DbQueries.getPointPositionInShape(getDatabase(DataManager.this), pointRecord, ushape);

				// se la posizione non è cambiata non c'è nulla da spostare
				if(oldPosition!=shapePointLink.getPosition()){
					if(!DbQueries.removeShapePointLink(getDatabase(DataManager.this), ushape, pointRecord) ){
						Log.e("MobileTopographerGIS", "DataManager updatePoint_AT.doInBackground(): {"+label+"} Cannot move point into shape!");
						DbQueries.applyFileOperations(imageQueue);
						getDatabase(DataManager.this).endTransaction();
						return null;
					}
					// This follows the same order as the shape move: remove the link, close the
					// gap at oldPosition, open a slot at the target, then insert. Swapping the two
					// shifts would count the target in the order that still contains the point.
					if(!DbQueries.shiftShapePointPositions(getDatabase(DataManager.this), ushape, oldPosition, -1, -1)){
						Log.e("MobileTopographerGIS", "DataManager updatePoint_AT.doInBackground(): {"+label+"} Cannot move point into shape!");
						DbQueries.applyFileOperations(imageQueue);
						getDatabase(DataManager.this).endTransaction();
						return null;
					}
					if(!DbQueries.shiftShapePointPositions(getDatabase(DataManager.this), ushape, shapePointLink.getPosition(), -1, 1)){
						Log.e("MobileTopographerGIS", "DataManager updatePoint_AT.doInBackground(): {"+label+"} Cannot move point into shape!");
						DbQueries.applyFileOperations(imageQueue);
						getDatabase(DataManager.this).endTransaction();
						return null;
					}
					// A -1L return from the insert is treated as failure, and the queued file
					// operations are applied before the rollback.
					if(DbQueries.insertShapePointLink(getDatabase(DataManager.this), new ShapePointLink(-1L, ushape, pointRecord,shapePointLink.getPosition()))==-1L){
						Log.e("MobileTopographerGIS", "DataManager updatePoint_AT.doInBackground(): {"+label+"} Cannot move point into shape!");
						DbQueries.applyFileOperations(imageQueue);
						getDatabase(DataManager.this).endTransaction();
						return null;
					}
				}
			}

			// Surveys are found through the point. A null list skips the stamp without failing the
			// update.
			ArrayList<SurveyUnit> surveys = DbQueries.loadSurveysForPoint(getDatabase(DataManager.this), pointRecord.getId());
			if(surveys!=null){
				for(SurveyUnit sur : surveys) if(!DbQueries.setSurveyModified(getDatabase(DataManager.this), sur, System.currentTimeMillis())){
					Log.e("MobileTopographerGIS", "DataManager updatePoint_AT.doInBackground(): {"+label+"} Cannot update modified field of the survey!!");
					DbQueries.applyFileOperations(imageQueue);
					getDatabase(DataManager.this).endTransaction();
					return null;
				}
			}

			getDatabase(DataManager.this).setTransactionSuccessful();
			getDatabase(DataManager.this).endTransaction();

			return pointRecord;
		}

		@Override
		public void onPostExecute(Point2 point){
			super.onPostExecute(point);
			// A null point means the update was aborted, with the database rolled back and the
			// queued file operations applied.
			onPointUpdated(DataManager.this, pointId, point, shapePointLink, label);
		}
	}

	/** Task asincrono e sequenziale che aggiorna i dati di una area, la sua icona e, se presente, il suo stile nel survey
	 * */
	public class UpdateAreaTask extends AsyncTask<ArItem, Void, ArItem>{

		public long areaId;
		public Context ctx = null;
		public SurveyUnit survey = null;
		/**collegamento survey-area con lo stile da applicare*/
		public AreaStyle surveyAreaLink = null;
		/**etichetta da usare nello output di log per ricordare lo scopo dell'aggiornamento*/
		public String label = null;

		/**costruttore dati di input
		 * @param recordId
		 * recordId dell'area da aggiornare
		 * @param ctx
		 * il contesto per cui effettuare la operazione
		 * @param survey
		 * survey proprietario dell'area
		 * @param surveyAreaLink
		 * collegamento survey-area con lo stile da applicare, può essere null
		 * @param label
		 * etichetta per i log
		 * */
		public UpdateAreaTask(long recordId, Context ctx, SurveyUnit survey, AreaStyle surveyAreaLink, String label){
			this.areaId = recordId;
			this.ctx = ctx;
			this.survey = survey;
			this.surveyAreaLink = surveyAreaLink;
			this.label = label;
		}

		@Override
		public ArItem doInBackground(ArItem... params) {
			ArItem recordParam = params[0];

			// The precheck runs outside the transaction and before any icon file operation is
			// queued.
			if(!DbQueries.updateAreaPreCheck(getDatabase(DataManager.this), recordParam, surveyAreaLink)){
				Log.e("MobileTopographerGIS", "DataManager updateArea_AT doInBackground(): {"+label+"} Area didn't pass preCheck. Update ABORTED!");
				return null;
			}

			getDatabase(DataManager.this).beginTransaction();
			// operazioni sui file da annullare in caso di errore
			ArrayList iconQueue = new ArrayList<>();

			// The old record is kept because its preferred month and step decide whether
			// calculated values must be cleared.
			ArItem oldRecord = DbQueries.loadAreaById(getDatabase(DataManager.this), recordParam.getId());
			if(oldRecord.getId()==-1L){
				Log.e("MobileTopographerGIS", "DataManager updateArea_AT.doInBackground(): {"+label+"} Unable to find current record instance of the area!");
				getDatabase(DataManager.this).endTransaction();
				return null;
			}
			// On every failure from here on, applyFileOperations(iconQueue) runs before
			// endTransaction. The not-found return above skips it because the queue is still
			// empty.
			if(!DbQueries.storeIconOfArea2(ctx, getDatabase(DataManager.this), iconQueue, recordParam)){
				Log.e("MobileTopographerGIS", "DataManager updateArea_AT.doInBackground(): {"+label+"} Error storing the new icon file of area!");
				DbQueries.applyFileOperations(iconQueue);
				getDatabase(DataManager.this).endTransaction();
				return null;
			}

			// se mese o passo preferiti cambiano, i valori calcolati vanno rimossi
			if(recordParam.getPrefMonth()==oldRecord.getPrefMonth() && recordParam.getPrefStep()==oldRecord.getPrefStep() || DbQueries.deleteAreaCalculatedValues(getDatabase(DataManager.this), recordParam)){
				if(!DbQueries.updateAreaRecord2(getDatabase(DataManager.this),recordParam)){
					Log.e("MobileTopographerGIS", "DataManager updateArea_AT.doInBackground(): {"+label+"} Error updating area record!");
					DbQueries.applyFileOperations(iconQueue);
					getDatabase(DataManager.this).endTransaction();
					return null;
				}
			}else{
				Log.e("MobileTopographerGIS", "DataManager updateArea_AT.doInBackground(): {"+label+"} Error removing calculated values of area!");
				DbQueries.applyFileOperations(iconQueue);
				getDatabase(DataManager.this).endTransaction();
				return null;
			}

			// survey must be non-null whenever surveyAreaLink is non-null, because survey.getId()
			// is called.
			if(surveyAreaLink!=null && !DbQueries.updateSurveyAreaStyle(getDatabase(DataManager.this), survey.getId(),recordParam.getId(),surveyAreaLink.getStyleMode(),surveyAreaLink.getStyleWidth(),surveyAreaLink.getStyleAlpha())){
				Log.e("MobileTopographerGIS", "DataManager updateArea_AT.doInBackground(): {"+label+"} Cannot update area into survey!");
				DbQueries.applyFileOperations(iconQueue);
				getDatabase(DataManager.this).endTransaction();
				return null;
			}

			// Surveys are found through the area. One failed stamp rolls back the icon change, the
			// style and the record update.
			ArrayList<SurveyUnit> surveys = DbQueries.loadSurveysOfArea(getDatabase(DataManager.this), recordParam.getId());
			if(surveys!=null){
				for(SurveyUnit sur : surveys)
					if(!DbQueries.setSurveyModified(getDatabase(DataManager.this), sur, System.currentTimeMillis())){
						Log.e("MobileTopographerGIS", "DataManager updateArea_AT.doInBackground(): {"+label+"} Cannot update modified field of the survey!!");
						DbQueries.applyFileOperations(iconQueue);
						getDatabase(DataManager.this).endTransaction();
						return null;
					}
			}

			getDatabase(DataManager.this).setTransactionSuccessful();
			getDatabase(DataManager.this).endTransaction();

			return recordParam;
		}
		@Override
		public void onPostExecute(ArItem busObj){
			super.onPostExecute(busObj);
			// A null busObj means the update was aborted. areaId still identifies the request.
			onAreaUpdated(DataManager.this, areaId, busObj, surveyAreaLink, label);
		}
	}

	/** Task asincrono e sequenziale che aggiorna i dati di una route e la sua icona
	 * */
	public class UpdateRouteTask extends AsyncTask<Route, Void, Route>{

		public long areaId;
		public Context c = null;
		public String label = null;

		/**costruttore dati di input
		 * @param areaId
		 * recordId della route da aggiornare
		 * @param c
		 * il contesto per cui effettuare la operazione
		 * @param label
		 * etichetta per i log
		 * */
		public UpdateRouteTask(long areaId, Context c, String label){
			this.areaId = areaId;
			this.c = c;
			this.label = label;
		}

		@Override
		public Route doInBackground(Route... params) {
			Route route = params[0];

			// The precheck runs outside the transaction, so no rollback is needed here.
			if(!DbQueries.updateRoutePreCheck(getDatabase(DataManager.this), route)){
				Log.e("MobileTopographerGIS", "DataManager updateRoute_AT doInBackground(): {"+label+"} Route didn't pass preCheck. Update ABORTED!");
				return null;
			}

			getDatabase(DataManager.this).beginTransaction();
			// operazioni sui file da annullare in caso di errore
			ArrayList iconQueue = new ArrayList<>();

			Route oldRecord = DbQueries.loadRouteById(getDatabase(DataManager.this), route.getId());
			if(oldRecord.getId()==-1L){
				Log.e("MobileTopographerGIS", "DataManager updateRoute_AT.doInBackground(): {"+label+"} Unable to find current record instance of the route!");
				getDatabase(DataManager.this).endTransaction();
				return null;
			}
			// On failure the queued icon file operations are applied before the transaction is
			// ended without commit.
			if(!DbQueries.storeIconOfRoute2(c, getDatabase(DataManager.this), iconQueue, route)){
				Log.e("MobileTopographerGIS", "DataManager updateRoute_AT.doInBackground(): {"+label+"} Error storing the new icon file of route!");
				DbQueries.applyFileOperations(iconQueue);
				getDatabase(DataManager.this).endTransaction();
				return null;
			}

			if(!DbQueries.updateRouteRecord2(getDatabase(DataManager.this),route)){
				Log.e("MobileTopographerGIS", "DataManager updateRoute_AT.doInBackground(): {"+label+"} Error updating route record!");
				DbQueries.applyFileOperations(iconQueue);
				getDatabase(DataManager.this).endTransaction();
				// A route update touches no surveys, so nothing else is stamped as modified.
				return null;
			}

			getDatabase(DataManager.this).setTransactionSuccessful();
			getDatabase(DataManager.this).endTransaction();
			return route;
		}
		@Override
		public void onPostExecute(Route busObj){
			super.onPostExecute(busObj);
			onRouteUpdated(DataManager.this, areaId, busObj, label);
		}
	}

	/** Task (asincrono e sequenziale) che modifica la posizione di un punto in una shape
	 */
	public class MovePointIntoShapeTask extends AsyncTask<Point2, Void, Point2>{

		public long pointId;
		public Shape shape = null;
		/**indice del punto nella shape dopo lo spostamento*/
		public int nextShapeIndex;
		/**indice del punto nella shape prima dello spostamento*/
		public int oldShapeIndex;
		/**etichetta da usare nello output di log per ricordare lo scopo dell'aggiornamento*/
		public String label = null;

		/**costruttore dati di input
		 * @param pointId
		 * recordId del punto da spostare
		 * @param shape
		 * shape nella quale viene spostato il record
		 * @param nextShapeIndex
		 * posizione del punto all'interno della shape, dopo lo spostamento
		 * @param label
		 * etichetta da usare nei messaggi di log*/
		public MovePointIntoShapeTask(long pointId, Shape shape, int nextShapeIndex, String label){
			this.pointId = pointId;
			this.shape = shape;
			this.nextShapeIndex = nextShapeIndex;
			this.label = label;
		}

		@Override
		public Point2 doInBackground(Point2... params) {
			Point2 point = params[0];

			oldShapeIndex = DbQueries.getPointPositionInShape(getDatabase(DataManager.this), point, shape);
			// -1 means the point has no position in this shape. No transaction is opened, and the
			// callback receives a null point with oldShapeIndex still -1.
			if(oldShapeIndex==-1){
				Log.e("MobileTopographerGIS", "DataManager movePointIntoShape_AT doInBackground(): {"+label+"} Point didn't pass preCheck. Removal ABORTED!");
				return null;
			}

			// The position lookup above runs outside the transaction. Only the relinking and the
			// survey stamps are atomic.
			getDatabase(DataManager.this).beginTransaction();

			if(!DbQueries.removeShapePointLink(getDatabase(DataManager.this), shape, point) ){
				Log.e("MobileTopographerGIS", "DataManager movePointIntoShape_AT.doInBackground(): {"+label+"} Cannot move point into shape!");
				getDatabase(DataManager.this).endTransaction();
				return null;
			}
			// The gap is closed at the old index before the slot is opened at nextShapeIndex.
			// nextShapeIndex is therefore read in the order without the point.
			if(!DbQueries.shiftShapePointPositions(getDatabase(DataManager.this), shape, oldShapeIndex, -1, -1)){
				Log.e("MobileTopographerGIS", "DataManager movePointIntoShape_AT.doInBackground(): {"+label+"} Cannot move point into shape!");
				getDatabase(DataManager.this).endTransaction();
				return null;
			}
			if(!DbQueries.shiftShapePointPositions(getDatabase(DataManager.this), shape, nextShapeIndex, -1, 1)){
				Log.e("MobileTopographerGIS", "DataManager movePointIntoShape_AT.doInBackground(): {"+label+"} Cannot move point into shape!");
				getDatabase(DataManager.this).endTransaction();
				return null;
			}
			if(DbQueries.insertShapePointLink(getDatabase(DataManager.this), new ShapePointLink(-1L, shape, point,nextShapeIndex))==-1L){
				Log.e("MobileTopographerGIS", "DataManager movePointIntoShape_AT.doInBackground(): {"+label+"} Cannot move point into shape!");
				getDatabase(DataManager.this).endTransaction();
				return null;
			}

			// Surveys are found through the shape, not the point, since only the shape's point
			// order changed.
			ArrayList<SurveyUnit> surveys = DbQueries.loadSurveysForShape(getDatabase(DataManager.this), shape.getId());
			if(surveys!=null){
				for(SurveyUnit sur : surveys) if(!DbQueries.setSurveyModified(getDatabase(DataManager.this), sur, System.currentTimeMillis())){
					Log.e("MobileTopographerGIS", "DataManager movePointIntoShape_AT.doInBackground(): {"+label+"} Cannot update modified field of the survey!!");
					getDatabase(DataManager.this).endTransaction();
					return null;
				}
			}

			getDatabase(DataManager.this).setTransactionSuccessful();
			getDatabase(DataManager.this).endTransaction();
			return point;
		}
		@Override
		public void onPostExecute(Point2 busObj){
			super.onPostExecute(busObj);
			// oldShapeIndex is -1 if the point was not found in the shape. On a rollback it holds
			// the index read before the transaction.
			onPointMovedIntoShape(DataManager.this, pointId, busObj, shape, nextShapeIndex, oldShapeIndex, label);
		}
	}

	/** Task (asincrono e sequenziale) che raccoglie le entità, shape e punti discendenti di un survey, entità o shape,
	 * tenendo solo quelli che superano DbQueries.isReferencedAtMostOnce
	 */
	public class GetUniqueChildrenTask extends AsyncTask<Feature, Void, Feature>{

		public long id;
		public ArrayList entities = null;
		public ArrayList shapes = null;
		public ArrayList points = null;
		/**etichetta da usare nello output di log per ricordare lo scopo del caricamento*/
		public String label = null;

		/**costruttore dati di input
		 * @param id
		 * ID del record del quale ottenere i children unici
		 * @param label
		 * etichetta da usare nei messaggi di log*/
		public GetUniqueChildrenTask(long id, String label){
			this.id = id;
			this.label = label;
		}

		@Override
		public Feature doInBackground(Feature... params) {
			Feature record = params[0];
			if(record==null){
				Log.e("MobileTopographerGIS", "DataManager getUniqueChildren_AT doInBackground(): {"+label+"} Cannot get the unique children of a null record. ABORTED!");
				return null;
			}
			// Only these three types are walked. Any other type aborts with entities, shapes and
			// points still null.
			if(!(record instanceof SurveyUnit) && !(record instanceof Entity) && !(record instanceof Shape)){
				Log.e("MobileTopographerGIS", "DataManager getUniqueChildren_AT doInBackground(): {"+label+"} record must be of type DBRSurvey or DBREntity, DBRShape!");
				return null;
			}

			ArrayList<SurveyEntity> allSurEntities = new ArrayList<SurveyEntity>();
			if(record instanceof SurveyUnit){
				allSurEntities = DbQueries.loadEntitiesOfSurveyDetailed(getDatabase(DataManager.this), record.getId());
				// entities is assigned only for a Survey record. For an Entity or Shape record it
				// stays null when passed to the callback.
				entities = new ArrayList<>();
				// Rejected entities are removed from allSurEntities during the loop, and i-- makes
				// the next pass look at the same index again, which now holds the following
				// element. For example, with [A,B,C] and B rejected, B is removed at i=1 and C,
				// now at index 1, is checked next. Because the list is pruned, the shapes of a
				// rejected entity are never loaded below.
				for(int i = 0; i<allSurEntities.size(); i++){
					if(DbQueries.isReferencedAtMostOnce(getDatabase(DataManager.this), allSurEntities.get(i).getEntity())){
						entities.add(allSurEntities.get(i).getEntity());
					}else allSurEntities.remove(i--);
				}
			}
			ArrayList<PointGroupItem> allEntShapes = new ArrayList<PointGroupItem>();
			// For an Entity record the shapes come straight from that entity. For a Survey record
			// they come only from the entities kept above. For a Shape record allSurEntities is
			// empty, so nothing is added.
			if(record instanceof Entity) allEntShapes = DbQueries.loadShapesOfEntity(getDatabase(DataManager.this), record.getId());
			else for(SurveyEntity ent : allSurEntities) allEntShapes.addAll(DbQueries.loadShapesOfEntity(getDatabase(DataManager.this), ent.getEntity().getId()));
			shapes = new ArrayList<>();
			// This uses the same in-place pruning as the entity loop, so the points of a rejected
			// shape are never loaded. For a Shape record allEntShapes stays empty, so shapes ends
			// up as an empty list.
			for(int i = 0; i<allEntShapes.size(); i++){
				if(DbQueries.isReferencedAtMostOnce(getDatabase(DataManager.this), allEntShapes.get(i).getShape())){
					shapes.add(allEntShapes.get(i).getShape());
				}else allEntShapes.remove(i--);
			}

			ArrayList<ShapePoint> allShapePoints = new ArrayList<ShapePoint>();
			if(record instanceof Shape) allShapePoints = DbQueries.loadPointsOfShape(getDatabase(DataManager.this), record.getId());
			else for(PointGroupItem sh : allEntShapes) allShapePoints.addAll(DbQueries.loadPointsOfShape(getDatabase(DataManager.this), sh.getShape().getId()));
			points = new ArrayList<>();
			// This uses the same in-place pruning. For a Shape record, this is the only list
			// filled, straight from the record itself.
			for(int i = 0; i<allShapePoints.size(); i++){
				if(DbQueries.isReferencedAtMostOnce(getDatabase(DataManager.this), allShapePoints.get(i).getPoint())){
					points.add(allShapePoints.get(i).getPoint());
				}else allShapePoints.remove(i--);
			}

			return record;
		}

		@Override
		public void onPostExecute(Feature record){
			super.onPostExecute(record);
			// Each list holds only records that passed isReferencedAtMostOnce. Lists never reached
			// stay null.
			onUniqueChildrenLoaded(DataManager.this, id, record, entities, shapes, points, label);
		}
	}
}
