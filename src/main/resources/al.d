bad luck! 
 you lost the bonus game and pay [lostMoney].