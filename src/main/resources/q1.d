win [moneyToWin] in the next [attempts] spins and get a bonus of [bonus]. 
 if you fail, you lose [lostMoney]. 
 play?