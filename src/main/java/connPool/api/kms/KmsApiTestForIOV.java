/*
 * A load-test driver that calls the QR-code verification API from several threads at once. main
 * reads server address, port, thread count, loop count and transaction type from the command line,
 * or uses fixed defaults, then starts one thread per count. Each thread builds its own
 * KmsApiForIOV client, calls F_TSP_VerifyQrcode loopCnt times with a fixed serial and payload, and
 * prints the decrypted plain text as hex and its timing. The settings are static fields written by
 * main before any thread starts, so the threads only read them.
 */
package connPool.api.kms;

import connPool.commons.StrFunGrp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KmsApiTestForIOV implements Runnable {
	private static Logger logger = LoggerFactory.getLogger(KmsApiTestForIOV.class);
	private static int threadCnt = 0;
	private static int loopCnt = 0;
	private static String ip = "";
	private static int port = 0;
	private static int transType = 0;
	
	
	public static void main(String[] args) throws Exception{
		String myThreadId = "";
		
		// Once any argument is given, all five are read: fewer throws
		// ArrayIndexOutOfBoundsException, and a non-numeric value throws NumberFormatException.
		if (args.length > 0) {
			ip = args[0];
			port = Integer.parseInt(args[1]);
			threadCnt = Integer.parseInt(args[2]);
			loopCnt = Integer.parseInt(args[3]);
			transType = Integer.parseInt(args[4]);
			System.out.println("Parameter ip = [" + ip + "] port = [" + port + "] threadCnt = [" + threadCnt + "] loopCnt = [" + loopCnt + "] transType = [" + transType + "]");
		} else {
			ip = "203.0.113.16";
			port = 9098;
			threadCnt = 1;
			loopCnt = 1;
			transType = 0;
			System.out.println("Parameter ip = [" + ip + "] port = [" + port + "] threadCnt = [" + threadCnt + "] loopCnt = [" + loopCnt + "] transType = [" + transType + "]");
		}
		for (int i = 0; i < threadCnt; i++) {

			if(i==0) {
				myThreadId = "11";
			}else if(i % 3==0){
				myThreadId = "10";
			}else if(i % 3==1){
				myThreadId = "9";
			}else{
				myThreadId = "12";
			}
			// Each thread gets a new instance, but all of them read the same static settings.
			new Thread(new KmsApiTestForIOV()).start();
		}
	}
	
	public void run() {
		KmsApiForIOV kmsObj = new KmsApiForIOV(ip, port, 5, 0, 50, 1, "DESAY");
		KmsApiResultForIOV kmsRet = new KmsApiResultForIOV();

		int cnt = loopCnt;
		long startTime = System.currentTimeMillis();
	
		for (int i = 0; i < cnt; i++) {
			// Progress prints at i = 0, 1000, 2000 and so on, so a run with loopCnt = 1 prints
			// only the line for i = 0.
			if ((i % 1000) == 0){
				long now = System.currentTimeMillis();
				System.out.println("Thread ["+Thread.currentThread().getId()+"] use ["+(now-startTime)+"]ms to deal ["+i+"] transaction.");
			}
			
			try {
				//测试增加车联网应用 
				String sn = "CG001821000004";
				String qrcode = "92141CBD53BD754152129E25316486EB0BD7B760113132207DE153E6777081410805B68C7D187B3646DAA6A819F2C71FF63C774975589C17";

				qrcode = "70E64538A6F1ED2EF2D19BB280B7BDB1782A5E08A1EF58A11D906425FA8CA4C061C84230E35BAB7EDC84DFECBC07640D6807D65BFB90D132D2B544C5671FEECF8E381D15B7CA9588";
				kmsRet = kmsObj.F_TSP_VerifyQrcode(sn, StrFunGrp.aschex_to_bcdhex(qrcode));
				// A negative error code ends this thread's loop through break and goes straight to
				// the timing report.
				if (kmsRet.getErrCode() < 0) {
					System.out.println("ACME 调用API[F_TSP_VerifyQrcode]出错！！ ret = [" + kmsRet.getErrCode() + "][" + kmsRet.getErrMsg() + "]");
					break;
				}
				System.out.println("ACME F_TSP_VerifyQrcode plainText = [" + StrFunGrp.bcdhex_to_aschex(kmsRet.getPlainText()) + "]");
				
			} catch (Exception e) {
				logger.error(e.getMessage());
				System.out.println(e.getMessage());
			}
		}
		long endTime = System.currentTimeMillis();
		System.out.println("线程号:"+Thread.currentThread().getId()+"开始时间"+startTime);
		System.out.println("线程号:"+Thread.currentThread().getId()+"结束时间"+endTime);
		System.out.println("线程号:"+Thread.currentThread().getId()+"总的用时时间(毫秒)"+(endTime-startTime));
		System.out.println("线程号:"+Thread.currentThread().getId()+"循环次数:"+cnt);
		// The average is the elapsed time over cnt as a double, so 2500 ms over 1000 loops gives
		// 2.5, and cnt = 0 gives NaN or Infinity.
		System.out.println("线程号:"+Thread.currentThread().getId()+"每笔交易消耗的平均时间(毫秒):"+((endTime*1.0-startTime*1.0)/cnt*1.0));
	}
}
