/*
 * Joins an Akka cluster at startup and ties leaving the cluster to shutting down the actor system
 * and, optionally, the JVM. The companion creates one module lazily and keeps it until shutdown
 * clears it. When this member is removed, initialize schedules system termination after a
 * configured delay. If an exit timeout is set, the JVM exits with 0 on termination, or with -1 if
 * termination does not finish in time.
 */
package akka.contrib.modules.joincluster

import java.util.concurrent.TimeUnit.MILLISECONDS

import akka.actor.ActorSystem
import akka.cluster.Cluster
import akka.contrib.modules.Module
import akka.contrib.modules.joincluster.JoinClusterModule._
import com.typesafe.config.Config

import scala.concurrent.duration._

object JoinClusterModule {
  private[JoinClusterModule] var _instance: Option[JoinClusterModule] = None

  /**
   * The system is used only on the first call; later calls return the cached module whatever
   * system is passed.
   */
  def instance()(implicit system: ActorSystem): JoinClusterModule = _instance.getOrElse {
    val newInstance = new JoinClusterModule(system)
    _instance = Some(newInstance)
    newInstance
  }
}

class JoinClusterModule private (system: ActorSystem) extends Module {

  private val config: Config = system.settings.config

  private def joinSelf              = config.getBoolean("akka.contrib.modules.cluster.join-self")
  private def terminateSystemTimeout       = config.getDuration("akka.contrib.modules.cluster.terminate-system-timeout", MILLISECONDS).millis
  /**
   * "off" or "false" disables JVM exit; any other value must parse as a duration.
   */
  private def exitJvm: Option[FiniteDuration] = config.getString("akka.contrib.modules.cluster.exit-jvm-when-system-terminated-timeout") match {
    case "off" | "false" ⇒ None
    case _ ⇒ Some(config.getDuration("akka.contrib.modules.cluster.exit-jvm-when-system-terminated-timeout", MILLISECONDS).millis)
  }

  import scala.concurrent.Await
  import scala.util.Try

  override def initialize(): Unit = {
    val cluster = Cluster(system)
    // join-self = on indicates the fact this cluster node shall initiate a cluster by joining itself
    if (cluster.settings.SeedNodes.isEmpty && joinSelf) cluster.join(cluster.selfAddress)
    if (exitJvm.isDefined) system.registerOnTermination(System.exit(0))
    Cluster(system).registerOnMemberRemoved {
      system.scheduler.scheduleOnce(terminateSystemTimeout) {
        system.terminate()
        exitJvm foreach { timeout ⇒
          // exit with failure if the actor system does not terminate within the timeout
          val t = new Thread(new Runnable {
            override def run(): Unit = if (Try(Await.ready(system.whenTerminated, timeout)).isFailure) System.exit(-1)
          })
          // A daemon thread does not itself keep the JVM alive while it waits.
          t.setDaemon(true)
          t.start()
        }
      }(system.dispatcher)
    }
  }

  override def shutdown(): Unit = _instance = None

}
