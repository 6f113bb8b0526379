package demo;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/** The example's demo package: three Java services, one calling the other two. */
public final class orders
{
	/** Looks the order up, then validates it; input orderId, optional waitMillis; output status. */
	public static final void process (IData pipeline)
        throws ServiceException
	{
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		String xOrderId = IDataUtil.getString(xPipeline_CUR, "orderId");
		IData xIN_Params = IDataFactory.create();
		IDataCursor xIN_Cursor = xIN_Params.getCursor();
		IDataUtil.put(xIN_Cursor, "orderId", xOrderId);
		IDataUtil.put(xIN_Cursor, "waitMillis", IDataUtil.get(xPipeline_CUR, "waitMillis"));
		try {
			Service.doInvoke("demo.orders", "lookup", xIN_Params);
			Service.doInvoke("demo.orders", "validate", xIN_Params);
			IDataUtil.put(xPipeline_CUR, "status", "accepted");
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			xIN_Cursor.destroy();
			xPipeline_CUR.destroy();
		}
	}

	/** Waits briefly (waitMillis, 20 by default), as a lookup in a slow system would. */
	public static final void lookup (IData pipeline)
        throws ServiceException
	{
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		try {
			Thread.sleep(IDataUtil.getInt(xPipeline_CUR, "waitMillis", 20));
		} catch (InterruptedException e) {
			throw new ServiceException(e);
		}
		IDataUtil.put(xPipeline_CUR, "customer", "customer-of-" + IDataUtil.getString(xPipeline_CUR, "orderId"));
		xPipeline_CUR.destroy();
	}

	/** Refuses the order id "0". */
	public static final void validate (IData pipeline)
        throws ServiceException
	{
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		String xOrderId = IDataUtil.getString(xPipeline_CUR, "orderId");
		xPipeline_CUR.destroy();
		if ("0".equals(xOrderId)) {
			throw new ServiceException("Invalid order id: " + xOrderId);
		}
	}
}
