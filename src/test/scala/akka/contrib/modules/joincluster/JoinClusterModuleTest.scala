/*
 * Tests of JoinClusterModule: one shared instance until shutdown, self-joining and actor-system
 * termination after leaving, staying out when join-self is off, and the JVM exit code set by the
 * termination timeout.
 */
package akka.contrib.modules.joincluster

import akka.actor.ActorSystem
import akka.cluster.Cluster
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.{ Await, Promise }
import scala.concurrent.duration._
import scala.sys.process._

class JoinClusterModuleTest {

  @Test def sameInstanceUntilShutdown(): Unit = {
    val first = ActorSystem("first")
    val second = ActorSystem("second")
    val module = JoinClusterModule.instance()(first)
    // A different ActorSystem still gets the identical object; only shutdown makes instance()
    // return a new one.
    assertSame(module, JoinClusterModule.instance()(second))
    module.shutdown()
    val fresh = JoinClusterModule.instance()(second)
    assertNotSame(module, fresh)
    fresh.shutdown()
    first.terminate()
    second.terminate()
  }

  @Test def joinsSelfAndTerminatesWhenRemoved(): Unit = {
    implicit val system: ActorSystem = ActorSystem("join")
    val module = JoinClusterModule.instance()
    module.initialize()
    val cluster = Cluster(system)
    val up = Promise[Unit]()
    cluster.registerOnMemberUp(up.success(()))
    // The member reaches Up only after joining itself; this waits at most 10 seconds.
    Await.ready(up.future, 10.seconds)
    cluster.leave(cluster.selfAddress)
    // Await.ready throws on timeout, so the test fails if leaving does not terminate the system.
    Await.ready(system.whenTerminated, 10.seconds)
    module.shutdown()
  }

  @Test def staysOutWithoutJoinSelf(): Unit = {
    val config = ConfigFactory.parseString("akka.contrib.modules.cluster.join-self = off")
    implicit val system: ActorSystem = ActorSystem("alone", config.withFallback(ConfigFactory.load()))
    val module = JoinClusterModule.instance()
    module.initialize()
    // Gives a self-join time to happen before checking that membership stayed empty.
    Thread.sleep(2000)
    assertTrue(Cluster(system).state.members.isEmpty)
    module.shutdown()
    system.terminate()
  }

  @Test(timeout = 60000) def exitsJvmWithTerminationResult(): Unit = {
    // Runs JoinSelfExample in a separate JVM on this classpath and returns its exit status.
    def exitCode(timeout: String) = Seq(sys.props("java.home") + "/bin/java", "-cp", sys.props("java.class.path"),
      s"-Dakka.contrib.modules.cluster.exit-jvm-when-system-terminated-timeout=$timeout",
      "akka.contrib.modules.joincluster.JoinSelfExample").!
    assertEquals(0, exitCode("5s"))
    assertEquals(255, exitCode("1ms"))
  }

}
