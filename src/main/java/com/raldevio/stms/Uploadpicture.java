/*
 * Uploads a photo for an order as a multipart POST and returns the response body. The image at
 * filePath is recompressed as JPEG until it is no larger than 100 KB, then sent with a type, the
 * order code and a fixed consignor code. The body comes back joined as one string on HTTP 200;
 * otherwise an empty string is returned. If filePath is empty, the multipart entity is sent with
 * no parts.
 */
package com.raldevio.stms;

import android.graphics.Bitmap;
import android.net.ParseException;

import com.raldevio.samsung.activity.PictureUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

public class Uploadpicture {

	public String upload(String order,String type,String filePath)throws ParseException, IOException, JSONException{
		HttpClient client = new DefaultHttpClient();
        String strurl = "http://upload.example:7786/app-stms/service/app.interface.service";
		HttpPost httpPost= new HttpPost(strurl);
        MultipartEntity multipartEntity = new MultipartEntity();
		// All four parts are added only inside this branch, so the order and type are not sent
		// without a photo.
		if(!"".equals(filePath)) {

			// 分别设置二进制形式的参数内容
			Bitmap photoBM = PictureUtil.getSmallBitmap(filePath);
			ByteArrayOutputStream photoBao = new ByteArrayOutputStream();
			// The first pass uses quality 100 to measure the size at full quality.
			photoBM.compress(Bitmap.CompressFormat.JPEG, 100, photoBao);
			int options = 100;
			// 逐步降低质量，直到图片不超过100KB
			while ( photoBao.toByteArray().length / 1024>100) {
				photoBao.reset();
				photoBM.compress(Bitmap.CompressFormat.JPEG, options, photoBao);
				options-=10;
			}
			ByteArrayBody byteArrayBody = new ByteArrayBody(photoBao.toByteArray(),"android.jpg");
			// The bitmap is recycled once its bytes have been copied into the body, freeing its
			// pixel memory.
			photoBM.recycle();
			multipartEntity.addPart("file", byteArrayBody);
			multipartEntity.addPart("type", new StringBody(type));
			multipartEntity.addPart("orderCode",  new StringBody(order));
			multipartEntity.addPart("consignorCode", new StringBody("SAMSUN"));
		}
		httpPost.setEntity(multipartEntity);

		HttpResponse response = client.execute(httpPost);
		StringBuffer sb = new StringBuffer();
		int stateCode = response.getStatusLine().getStatusCode();

		if(stateCode == HttpStatus.SC_OK){
			HttpEntity responseEntity = response.getEntity();
			if(null != responseEntity){
				InputStream is = responseEntity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String tempLine;
				// readLine drops line breaks, so a multi-line reply comes back as one joined line.
				while((tempLine = br.readLine()) != null){
					sb.append(tempLine);
				}
				br.close();
			}
		}
		// The request is aborted and the connection manager is shut down on both the success and
		// non-200 paths; an exception thrown by execute or during reading skips both.
		httpPost.abort();
		client.getConnectionManager().shutdown();
		return sb.toString();
	}
}
